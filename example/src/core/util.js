/**
 * @package core.util
 * @requiresPackage core.base
 */
Core.util = {};
