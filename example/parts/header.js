/* Example header, put before every package of the widget build. */
