/* Example footer, put after every package of the widget build. */
