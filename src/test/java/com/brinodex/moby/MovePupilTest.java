/*
 * Drags a pupil row from the open class onto another class in the tree and checks the move: the
 * pupil's TCRP_UTENZE_TARIFFE row takes the target class code 112, and the open class list shrinks
 * by one.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import com.brinodex.moby.service.TestDb;
import com.brinodex.moby.util.TreeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class MovePupilTest {

    @Test
    public void aPupilDroppedOnAnotherClassMovesThere() throws Exception {
        MainActivity main = App.mainScreen();
        App.openClass(main, 0, 1, "1A");
        View rossi = MainScreenTest.row(main, 1);
        // The long click starts the drag and must report that it was handled.
        assertTrue(rossi.performLongClick());

        View target = TreeAdapter.schoolViews.get(new Point(0, 1)).getChildAt(2);
        assertEquals("2A", ((TextView) target.findViewById(R.id.tree_row_txt)).getText().toString());
        ClipData dragged = ClipData.newPlainText("", "");
        // The utenza code travels as the second ClipData item, after an empty plain-text item.
        dragged.addItem(new ClipData.Item("1002"));
        // The drag is simulated by dispatching STARTED then DROP straight to the target row, with
        // the dragged row as local state and the clip data only on the drop.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, rossi,
                    dragged.getDescription(), action == DragEvent.ACTION_DROP ? dragged : null, null, null, false));
        }
        MainScreenTest.idle();

        ResultSet moved = TestDb.query("SELECT CODICE FROM TCRP_UTENZE_TARIFFE WHERE UTENZA = 1002");
        assertTrue(moved.next());
        assertEquals(112, moved.getInt(1));
        // The open class now lists 3 pupils, none of them present.
        assertEquals(3, main.scholars.getChildCount());
        assertEquals("0/3", main.num_presenti.getText().toString());
    }
}
