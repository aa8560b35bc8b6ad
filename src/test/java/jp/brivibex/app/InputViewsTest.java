/*
 * Robolectric tests that open each text-input overlay through its manager and answer it as a user
 * would. Each test opens a view, idles the main looper, and takes the top view of the activity as
 * the overlay. It then types into the EditText with setText and taps a button or sends the IME
 * done action. Finally it compares Engine.log with the expected callback entries. The number given
 * to each manager's constructor is the first argument of each entry, and the log is cleared after
 * start, so only the test's own callbacks are compared.
 */
package jp.brivibex.app;

import static jp.brivibex.rpg.Engine.idle;
import static jp.brivibex.rpg.Engine.log;
import static jp.brivibex.rpg.Engine.top;
import static jp.brivibex.rpg.Engine.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.brivibex.rpg.Engine;

/** The engine opens the input views; the user answers on them. */
@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {
    /**
     * Activity from Engine.start; its android.R.id.content group is where the overlays are
     * expected to be attached.
     */
    private Activity m_activity;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
        // Clearing after start keeps any entries from startup out of the log assertions.
        Engine.clearLog();
    }

    private ViewGroup opened() {
        // Runs the looper before reading the top view, so the overlay that openView asked for is
        // in place when it is looked up.
        idle();
        return top(m_activity);
    }

    private static EditText field(ViewGroup view) {
        // Only the first EditText is returned; DeviceChangeInputViewManager has two fields and is
        // read with views() directly.
        return views(view, EditText.class).get(0);
    }

    private static void type(EditText field, String text) {
        // Sets the text without key events, so the managers only see it when a button is tapped or
        // done is sent.
        field.setText(text);
    }

    /** Taps the n-th button of the view; for the views that have one, button 0 lies outside the field. */
    private static void tap(ViewGroup view, int n) {
        views(view, ImageButton.class).get(n).performClick();
        // Idles so that anything the click queued has reached the log before the test asserts.
        idle();
    }

    private static void done(EditText field) {
        // Delivers the keyboard's done action straight to the field, then idles like tap().
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void nameInputOkGivesTheNameAndAutoCloses() {
        NameInputViewManager manager = new NameInputViewManager(11);
        // Max length 3 trims the initial "Hero" to "Her", as the next assertion checks. With true
        // as the last argument, the view closes itself after a valid answer.
        manager.openView("Hero", 3, true);
        ViewGroup view = opened();
        assertEquals("Her", field(view).getText().toString());

        type(field(view), "Aki");
        tap(view, 0);

        assertEquals("[closedNameInputView(11, Aki)]", log().toString());
        // Auto-close removes the overlay from its parent and leaves the manager no longer open.
        assertNull(view.getParent());
        assertFalse(manager.isOpen());
    }

    @Test
    public void nameInputRefusesEmptyNameIgnoresSecondOpenAndCloseViewRemovesIt() {
        NameInputViewManager manager = new NameInputViewManager(12);
        manager.openView("", 8, false);
        ViewGroup view = opened();
        // A second open while one is showing changes nothing: the same view stays on top and its
        // field keeps the empty first text.
        manager.openView("again", 8, false);
        assertSame(view, opened());
        assertEquals("", field(view).getText().toString());

        // An empty name logs nothing and leaves the overlay attached to the content view.
        tap(view, 0);
        assertTrue(log().isEmpty());
        assertSame(m_activity.findViewById(android.R.id.content), view.getParent());

        type(field(view), "Mio");
        tap(view, 0);
        assertEquals("[closedNameInputView(12, Mio)]", log().toString());
        // Without auto-close, the manager stays open after reporting the name, and only closeView
        // removes it.
        assertTrue(manager.isOpen());

        manager.closeView();
        idle();
        assertNull(view.getParent());
    }

    @Test
    public void nameChangeDoneOrTapOutsideGivesTheNameButNotAnEmptyOne() {
        NameChangeInputViewManager manager = new NameChangeInputViewManager(21);
        manager.openView("Ken", 10, false);
        ViewGroup view = opened();

        // Done on the untouched field reports the initial "Ken". After the field is cleared,
        // neither done nor a tap reports anything, so only two entries are expected.
        done(field(view));
        type(field(view), "Rin");
        tap(view, 0);
        type(field(view), "");
        done(field(view));
        tap(view, 0);

        assertEquals("[closedNameChangeInputViewOK(21, Ken), closedNameChangeInputViewOK(21, Rin)]", log().toString());
    }

    @Test
    public void idInputIsNumericAndDoneOrTapOutsideGivesTheText() {
        IdInputViewManager manager = new IdInputViewManager(31);
        manager.openView("", 9, true);
        ViewGroup view = opened();
        // The id field takes digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(view).getInputType());

        type(field(view), "4711");
        done(field(view));
        // With auto-close true, done alone removes the overlay.
        assertNull(view.getParent());

        manager.openView("42", 9, false);
        ViewGroup again = opened();
        // Reopening after a close builds a new view, and a tap reports the initial text "42"
        // unchanged.
        assertNotSame(view, again);
        tap(again, 0);

        assertEquals("[closedIdInputView(31, 4711), closedIdInputView(31, 42)]", log().toString());
    }

    @Test
    public void deviceChangeOkGivesIdAndPasswordAndCancelReportsCancel() {
        DeviceChangeInputViewManager manager = new DeviceChangeInputViewManager(41);
        manager.openView(true);
        ViewGroup view = opened();
        List<EditText> fields = views(view, EditText.class);

        type(fields.get(0), "123");
        type(fields.get(1), "secret");
        // Button 0 confirms and reports both fields in order, id then password, then removes the
        // view; button 1 below cancels.
        tap(view, 0);
        assertEquals("[closedDeviceChangeInputView(41, 123, secret)]", log().toString());
        assertNull(view.getParent());

        Engine.clearLog();
        manager.openView(true);
        view = opened();
        tap(view, 1);
        assertEquals("[closedDeviceChangeInputViewCancel(41)]", log().toString());
    }

    @Test
    public void deviceChangeRefusesEmptyNonPositiveOrOutOfRangeIdAndEmptyPassword() {
        DeviceChangeInputViewManager manager = new DeviceChangeInputViewManager(42);
        manager.openView(true);
        ViewGroup view = opened();
        List<EditText> fields = views(view, EditText.class);

        // Four refused attempts follow: empty id, id 0, empty password, and an 11-digit id above
        // Integer.MAX_VALUE (2147483647). None is logged and the view stays open.
        type(fields.get(1), "secret");
        tap(view, 0);
        type(fields.get(0), "0");
        tap(view, 0);
        type(fields.get(0), "7");
        type(fields.get(1), "");
        tap(view, 0);
        type(fields.get(0), "99999999999");
        type(fields.get(1), "secret");
        tap(view, 0);

        assertTrue(log().isEmpty());
        assertTrue(manager.isOpen());
    }

    @Test
    public void closeBeforeTheOverlayIsBuiltLeavesNothingAndTheNextOpenShowsIt() {
        ViewGroup content = (ViewGroup) m_activity.findViewById(android.R.id.content);
        // Child count of the content view before any overlay is opened; every round must return to
        // it.
        int before = content.getChildCount();
        IdInputViewManager id = new IdInputViewManager(32);
        InfomationViewManager information = new InfomationViewManager(73);
        NameChangeInputViewManager nameChange = new NameChangeInputViewManager(22);
        NameInputViewManager name = new NameInputViewManager(13);
        PresentCodeInputViewManager code = new PresentCodeInputViewManager(52);
        // Round 0 closes each view without idling after the open. Round 1 proves a later open
        // still shows all five overlays (before + 5) and that closing removes them again.
        for (int round = 0; round < 2; round++) {
            id.openView("", 9, false);
            information.openView("https://example.com/news");
            nameChange.openView("", 8, false);
            name.openView("", 8, false);
            code.openView("", 12, false);
            if (round == 1) {
                idle();
                assertEquals(before + 5, content.getChildCount());
            }
            id.closeView();
            information.closeView();
            nameChange.closeView();
            name.closeView();
            code.closeView();
            idle();
            assertEquals(before, content.getChildCount());
        }
    }

    @Test
    public void presentCodeDoneOrTapOutsideGivesTheCode() {
        PresentCodeInputViewManager manager = new PresentCodeInputViewManager(51);
        manager.openView("", 12, false);
        ViewGroup view = opened();

        type(field(view), "2024");
        // Done and a tap outside both report the current code, giving one entry each.
        done(field(view));
        type(field(view), "77");
        tap(view, 0);

        assertEquals("[closedPresentCodeInputView(51, 2024), closedPresentCodeInputView(51, 77)]", log().toString());
    }

    @Test
    public void commentTakesItsWidthAndGivesTheTextButNotAnEmptyOne() {
        CommentInputViewManager manager = new CommentInputViewManager(61);
        // The first setEditProperty value is a width in a 640-wide layout. On a display 1080 wide,
        // rate is 1080 / 640 = 1.6875, so the field is (int) (400 * 1.6875) = 675 wide.
        manager.setEditProperty(400, 3);
        manager.openView("", 0, false);
        ViewGroup view = opened();
        float rate = m_activity.getWindowManager().getDefaultDisplay().getWidth() / 640f;
        assertEquals((int) (400 * rate), ((RelativeLayout.LayoutParams) field(view).getLayoutParams()).width);

        // Done and a tap with the field still empty report nothing, so only "Nice game" and
        // "Again" reach the log.
        done(field(view));
        tap(view, 0);
        type(field(view), "Nice game");
        done(field(view));
        type(field(view), "Again");
        tap(view, 0);

        assertEquals("[closedCommentInputViewOK(61, Nice game), closedCommentInputViewOK(61, Again)]", log().toString());
    }
}
