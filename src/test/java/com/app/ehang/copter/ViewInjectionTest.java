package com.app.ehang.copter;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens and fragments get their views and click handlers from @ViewInject/@OnClick, their base classes' too. */
@RunWith(RobolectricTestRunner.class)
public class ViewInjectionTest {
    static final int TITLE = 0x7f0f0001;
    static final int BUTTON = 0x7f0f0002;

    static class BaseHolder {
        @ViewInject(TITLE)
        TextView title;
    }

    static class Holder extends BaseHolder {
        @ViewInject(BUTTON)
        private Button button;
        View clicked;

        @OnClick({BUTTON})
        public void OnClickEvent(View view) {
            clicked = view;
        }
    }

    @Test
    public void fieldsAndClicksAreBound() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setId(TITLE);
        Button button = new Button(context);
        button.setId(BUTTON);
        root.addView(title);
        root.addView(button);

        Holder holder = new Holder();
        ViewUtils.inject(holder, root);

        assertSame(title, holder.title);
        assertSame(button, holder.button);
        button.performClick();
        assertSame(button, holder.clicked);
    }
}
