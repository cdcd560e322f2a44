/**
 * @package ui.widget
 * @requiresPackage core.util
 * @requiresPackage core.base
 */
var Widget = {};
