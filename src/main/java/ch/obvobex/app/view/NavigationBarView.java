/*
 * Creates its three children in code and places them with RelativeLayout rules: left button at the
 * parent's left edge, title centered, right button at the right edge, each filling the bar's
 * height. Clicks reach the host by casting getContext(), so the inflating context must implement
 * NavigationBarInterface or the first click throws ClassCastException. Every fade goes through one
 * helper that runs a short alpha animation.
 */
package ch.obvobex.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The bar on top: a back button on the left, the title in the middle and a right button that shows
 * a text or a picture from a local file. Its clicks go to the NavigationBarInterface that hosts it.
 */
public class NavigationBarView extends RelativeLayout {

    /**
     * Length in milliseconds of every animation started by fade.
     */
    private static final int FADE_DURATION = 200;

    private Button mLeftButton;
    private TextView mMiddleText;
    private Button mRightButton;

    public interface NavigationBarInterface {
        void onNavigationBarLeftClick(View view);

        void onNavigationBarRightClick(View view);
    }

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLeftButton = new Button(context);
        mLeftButton.setText("Zurück");
        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NavigationBarInterface) getContext()).onNavigationBarLeftClick(view);
            }
        });
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        addView(mLeftButton, leftParams);

        mMiddleText = new TextView(context);
        mMiddleText.setGravity(Gravity.CENTER);
        mMiddleText.setTextColor(0xFFFFFFFF);
        LayoutParams middleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        middleParams.addRule(CENTER_IN_PARENT);
        addView(mMiddleText, middleParams);

        mRightButton = new Button(context);
        mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NavigationBarInterface) getContext()).onNavigationBarRightClick(view);
            }
        });
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightButton, rightParams);
    }

    public void setMiddleText(int resId) {
        mMiddleText.setText(resId);
    }

    public void setMiddleText(String text) {
        mMiddleText.setText(text);
    }

    /**
     * Returns the title as currently shown, also when it was set from a resource id.
     */
    public String getMiddleText() {
        return mMiddleText.getText().toString();
    }

    public void fadeMiddleTextOut() {
        fade(mMiddleText, 1, 0);
    }

    public void fadeMiddleTextIn() {
        fade(mMiddleText, 0, 1);
    }

    public void setRightNewText(String text) {
        // Drops any picture set by setRightNewImage, so the text is not drawn next to an old
        // image.
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mRightButton.setText(text);
    }

    /**
     * Shows the picture of the given local file instead of a text.
     */
    public void setRightNewImage(String localPath) {
        // createFromPath gives null when the file cannot be decoded; the button then shows neither
        // text nor picture.
        Drawable image = Drawable.createFromPath(localPath);
        mRightButton.setText("");
        // The picture goes in the left compound slot, and the cleared text leaves it alone on the
        // button.
        mRightButton.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    }

    public void fadeRightButtonIn() {
        // Made visible before animating, because an animation on a GONE view, for example after
        // hideRightButton, is not drawn.
        mRightButton.setVisibility(VISIBLE);
        fade(mRightButton, 0, 1);
    }

    public void fadeRightButtonOut() {
        // Only the alpha is animated; visibility stays as it is, so removing the button takes
        // hideRightButton.
        fade(mRightButton, 1, 0);
    }

    public void hideRightButton() {
        mRightButton.setVisibility(GONE);
    }

    /**
     * startAnimation replaces any animation already running on the view, so a fade in cuts off a
     * fade out still under way.
     */
    private static void fade(View view, float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(FADE_DURATION);
        view.startAnimation(animation);
    }
}
