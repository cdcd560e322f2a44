/**
 * @package core.base
 */
var Core = {};
