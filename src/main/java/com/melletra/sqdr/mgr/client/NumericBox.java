package com.melletra.sqdr.mgr.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * An extension of TextBox that only allows numeric input
 */
public class NumericBox extends TextBox implements KeyDownHandler {
  
  public NumericBox() {
    super();
    addKeyDownHandler(this);
  }

  /**
   * Filters on key codes rather than characters, so Shift+digit and pasted text are not blocked.
   */
  public void onKeyDown(KeyDownEvent event) {
    int keyCode = event.getNativeEvent().getKeyCode();
    switch (keyCode) {
    case KeyCodes.KEY_BACKSPACE: // editing and navigation keys are let through
    case KeyCodes.KEY_TAB:
    case KeyCodes.KEY_LEFT:
    case KeyCodes.KEY_RIGHT:
    // 46 is let through together with the other editing keys.
    case 46:
      return;
    default:
      // map numeric keypad codes onto the digit codes
      if (keyCode >= 96 && keyCode <= 105) keyCode -= 48;
      if (Character.isDigit((char)keyCode)) return;

      cancelKey();
      break;
    }

  }
}
