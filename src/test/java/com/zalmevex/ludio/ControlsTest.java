/*
 * Checks in Robolectric that TextBox hands pasted text and editor actions to its behaviours, and
 * that Scroll runs every added ScrollBehaviour with the new and previous offsets. JUnit makes a
 * new instance for each test method, so each test gets a freshly set-up activity to hold the
 * control.
 */
package com.zalmevex.ludio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The TextBox and Scroll controls, placed in an activity. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void textBoxHandsPasteTextAndRunsActionOnImeAction() {
        TextBox textBox = new TextBox(activity);
        activity.setContentView(textBox);
        List<Object> pasted = new ArrayList<>();
        textBox.SetOnDataPasted(new DataReceivedBehaviour() {
            @Override
            public void Execute() {
                pasted.add(GetData());
            }
        });
        int[] actions = {0};
        textBox.SetOnAction(() -> actions[0]++);

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "example.org/a"));
        textBox.setText("https://");
        textBox.setSelection(textBox.length());
        textBox.onTextContextMenuItem(android.R.id.paste);
        assertEquals(List.of("https://example.org/a"), pasted);

        // IME_NULL does not count as an action, so the counter stays at 0; IME_ACTION_GO then runs
        // the action exactly once.
        textBox.onEditorAction(EditorInfo.IME_NULL);
        assertEquals(0, actions[0]);
        textBox.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(1, actions[0]);
    }

    @Test
    public void scrollHandsOffsetsToBehavioursInOrder() {
        Scroll scroll = new Scroll(activity);
        View content = new View(activity);
        content.setMinimumHeight(1000);
        scroll.addView(content);
        activity.setContentView(scroll);
        List<String> runs = new ArrayList<>();
        for (String name : new String[]{"first", "second"}) {
            scroll.addOnScrollBehaviour(new ScrollBehaviour() {
                @Override
                public void Execute() {
                    runs.add(name + " " + l + "," + t + "," + oldl + "," + oldt);
                }
            });
        }
        // A 100-pixel-high scroll over 1000-pixel content has room to move. Each scrollTo reports
        // the new and previous offsets, so the second call carries 0,80 with old 0,50, and both
        // behaviours run in the order they were added.
        scroll.layout(0, 0, 100, 100);
        content.layout(0, 0, 100, 1000);
        scroll.scrollTo(0, 50);
        scroll.scrollTo(0, 80);
        assertEquals(List.of("first 0,50,0,0", "second 0,50,0,0", "first 0,80,0,50", "second 0,80,0,50"), runs);
    }
}
