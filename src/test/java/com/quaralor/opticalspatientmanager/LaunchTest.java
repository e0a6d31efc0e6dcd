/*
 * Starts the app the way a launcher would, by resolving the MAIN/LAUNCHER intent through the
 * package manager instead of naming a class. It then checks the toolbar title and prints each
 * patient row's name and mobile, or the empty-list text when that is visible.
 */
package com.quaralor.opticalspatientmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The app's start, as a launcher does it: the manifest's MAIN/LAUNCHER activity, started and
 * printed (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsThePatientList() throws Exception {
        // setPackage limits resolution to this app, so another package's launcher entry cannot be
        // picked.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);

        // Class.forName yields Class<?>, so the cast to an Activity subclass is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // The launch intent is passed on so the screen receives the same intent a launcher start
        // would give it.
        Activity screen = Robolectric.buildActivity(cls, launch).setup().get();

        String title = ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
        assertEquals("Opticals Manager", title);
        System.out.println("Screen: " + title);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Helpers.row(list, i);
            System.out.println("  " + Helpers.text(row, R.id.idPatientName) + "  " + Helpers.text(row, R.id.idPatientMobile));
        }
        // The empty-list view's text is printed only while it is visible.
        View empty = screen.findViewById(R.id.id_patientlist_empty);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + Helpers.text(screen.getWindow().getDecorView(), R.id.id_patientlist_empty));
        }
    }
}
