/*
 * Shows HTML text from an intent extra in a WebView, with an up arrow that closes the screen.
 */
package br.com.nordenia.wifinacidade;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the HTML text of the "content" extra under the title of the "title" extra.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wc_activity_web_view);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // String.valueOf turns a missing content extra into the text "null" instead of passing
        // null to the WebView.
        setTitle(getIntent().getStringExtra("title"));
        ((WebView) findViewById(R.id.wbv_content)).loadDataWithBaseURL(null
                , String.valueOf(getIntent().getCharSequenceExtra("content")), "text/html", "UTF-8", null);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
