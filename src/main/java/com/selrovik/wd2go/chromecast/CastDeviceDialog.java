/*
 * Shows a dialog that lists cast devices through CastDeviceAdapter, and keeps an optional menu
 * item, or a layout with an image button, in step with cast state. Construction registers the
 * object as the consumer of the CastManager singleton, so the manager's device-change and
 * connection callbacks arrive here. OnDeviceChange hides the entry when no devices are known.
 * Otherwise it shows the entry with a connected or disconnected icon, then refreshes the adapter.
 * Tapping a row disconnects that device if it is connected, or otherwise disconnects and then
 * connects to it, and then closes the dialog.
 */
package com.selrovik.wd2go.chromecast;

import com.selrovik.wd2go.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.cast.CastDevice;

import java.util.List;

public class CastDeviceDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener,
        CastManager.CastStaConsumer {
    private String tag = "CastDeviceDialog";
    Context mContext;
    CastDeviceAdapter mCastAdapter;
    CastManager mCastManager;
    MenuItem mCastMenuItem;
    ImageView mCastButton;
    AlertDialog mDialog;
    View mCastLayout;

    public CastDeviceDialog(Context context) {
        this.mContext = context;
        mCastManager = CastManager.getInstance();
        // The null checks in OnDeviceChange, changeMenu and showMenu let these callbacks run
        // before the adapter or the menu fields are assigned.
        mCastManager.setConsumer(this);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, R.style.move_file_dialog);
        dialog.setTitle(R.string.choose_chromecast_device);
        LinearLayout castDeviceListView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.simple_cast_list,
                null);
        ListView castListView = (ListView) castDeviceListView.findViewById(R.id.cast_list);
        mCastAdapter = new CastDeviceAdapter(mContext, mCastManager);
        castListView.setAdapter(mCastAdapter);
        castListView.setOnItemClickListener(this);
        dialog.setView(castDeviceListView);

        mDialog = dialog.create();
        mDialog.setOnDismissListener(this);
    }

    public CastDeviceDialog(Context context, MenuItem castMenuItem) {
        this(context);
        this.mCastMenuItem = castMenuItem;
        // This runs after the menu item is stored, so its first visibility and icon match the
        // devices already known.
        OnDeviceChange();
    }

    public CastDeviceDialog(Context context, View layout, ImageView image) {
        this(context);
        this.mCastLayout = layout;
        this.mCastButton = image;
        // As with the menu item, the layout and button are stored first so the first visibility
        // and icon can be applied to them.
        OnDeviceChange();
    }

    public void show() {
        // The isShowing guards mean repeated show or dismiss calls do nothing once the dialog is
        // already in that state.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The device comes from the tag that CastDeviceAdapter.getView sets. A row whose
            // binding failed may carry no tag, and then the click only closes the dialog.
            CastDevice castDevice = (CastDevice) view.getTag();
            if (castDevice != null) {
                if (mCastManager.isConnected(castDevice)) {
                    mCastManager.disConnected();
                } else {
                    // Disconnecting first drops any session with another device before connecting
                    // to the chosen one.
                    mCastManager.disConnected();
                    mCastManager.connectToCast(castDevice);
                }
            }
            // The dialog closes whether or not a device was found on the row.
            dismiss();
        } catch (Exception e) {
            Log.e(tag, "onItemClick", e);
        }
	}

    @Override
    public void OnDeviceChange() {
        if (canShowMenu()) {
            showMenu(true);

            // The loop stops at the first connected device. The icon shows connected if any known
            // device is connected.
            boolean hasConnectedCastDevice = false;
            List<CastDevice> castDevices = mCastManager.getCastDevice();
            for (CastDevice device : castDevices) {
                if (mCastManager.isConnected(device)) {
                    hasConnectedCastDevice = true;
                    break;
                }
            }
            changeMenu(hasConnectedCastDevice);
        } else {
            showMenu(false);
        }
        if (mCastAdapter != null) {
            mCastAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApplicationConnected() {
        // The connection callbacks change only the icon, never the visibility, which stays as
        // OnDeviceChange last set it.
        changeMenu(true);
    }

    @Override
    public void onApplicationConnectionFailed() {
        changeMenu(false);
    }

    @Override
    public void onDisConnection() {
        changeMenu(false);
    }

    /**
     * Returns false for a null or empty list. A list of one device returns true.
     */
    public boolean canShowMenu() {
        List<CastDevice> castDevices = mCastManager.getCastDevice();
        boolean toShow = false;
        if (castDevices != null && castDevices.size() > 0) {
            toShow = true;
        }
        return toShow;
    }

    public void changeMenu(boolean hasConnectedCastDevice) {
        int resId;
        if (hasConnectedCastDevice) {
            resId = R.drawable.ic_cast_connected;
        } else {
            resId = R.drawable.ic_cast_disconnected;
        }
        // Each target may be null. With the one-argument constructor both are null, so only the
        // dialog list reflects state.
        if (mCastMenuItem != null) {
            mCastMenuItem.setIcon(resId);
        }
        if (mCastButton != null) {
            mCastButton.setImageResource(resId);
        }
    }

    public void showMenu(boolean toShow) {
        if (mCastMenuItem != null) {
            mCastMenuItem.setVisible(toShow);
        }
        if (mCastLayout != null) {
            // GONE also removes the layout's space in its parent, unlike INVISIBLE.
            mCastLayout.setVisibility(toShow ? View.VISIBLE : View.GONE);
        }
    }
}
