/*
 * Gives the Capacitor app a WebView whose text fields ask the keyboard not to learn from typed
 * text.
 */
package app.drasatia.messenger;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView, który prosi klawiaturę o niezapamiętywanie wpisywanego tekstu
 * (IME_FLAG_NO_PERSONALIZED_LEARNING, od API 26).
 */
public class SecureWebView extends CapacitorWebView {
  public SecureWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The flag is added after super has filled outAttrs so that it is not overwritten. Below API
      // 26 the flag does not exist and nothing changes.
      outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
    }
    return connection;
  }
}
