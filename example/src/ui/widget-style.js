/**
 * @package ui.widget
 */
Widget.style = {};
