/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain MIDP 2.0 Canvas that asks for full-screen mode; nothing else is provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas () {
		setFullScreenMode (true);
	}
}
