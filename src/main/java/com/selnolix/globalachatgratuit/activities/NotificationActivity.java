package com.selnolix.globalachatgratuit.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.selnolix.globalachatgratuit.R;
import com.selnolix.globalachatgratuit.fragments.ListNotificationFragment;

/**
 * Hosts ListNotificationFragment. The fragment ties its toolbar to a drawer_layout, which has no
 * drawer here, so it stays closed.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (findViewById(R.id.mainframe) != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainframe, new ListNotificationFragment()).commit();
        }
    }
}
