package br.com.nordenia.wifinacidade;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that wait on the server: the screen's own layout is inflated into a
 * container, which showProgress swaps with a loading image.
 */
abstract class LoadingActivity extends AppCompatActivity {

    View mContainerView;
    ImageView mLoadingImageView;

    @LayoutRes
    abstract int getContentViewResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wc_activity_loading);

        ViewGroup container = findViewById(R.id.frl_content);
        // With attachToRoot true, the screen's layout is added straight into the container.
        getLayoutInflater().inflate(getContentViewResourceId(), container, true);
        // showProgress hides the container, not the inflated child.
        mContainerView = container;
        mLoadingImageView = findViewById(R.id.imv_loading);
    }

    /**
     * Valid only after onCreate has set both views; true hides the content and shows the loading
     * image.
     */
    void showProgress(boolean show) {
        mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoadingImageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
