/*
 * Shows the device-level notifications of one device as a list and lets the user add, edit or
 * delete them. newInstance stores only the device's DSN, and onCreate turns it back into the
 * device and its view model. onCreateView fetches the notifications and hands the fragment-owned
 * list to NotificationAdapter. A tap on the add button or on a row pushes
 * DeviceNotificationsFragment, and a long press goes through the adapter's weak fragment reference
 * to onLongClick. onLongClick asks for confirmation, deletes on the server, then removes the item
 * from the shared list and installs a fresh adapter.
 */
package com.mitenia.agilelink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.mitenia.agilelink.ErrorUtils;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ViewModel;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceNotification;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceTabNotifFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_DSN = "dsn";
    private static final String LOG_TAG = "NotListFrag";
    private RecyclerView _recyclerView;
    private TextView _emptyView;
    private ViewModel _deviceModel;
    /**
     * Owned by the fragment and handed by reference to every NotificationAdapter, so the adapter
     * reads from this same list. It is filled by the fetch and shrunk by a successful delete.
     */
    private final List<AylaDeviceNotification> _deviceNotifications = new ArrayList<>();


    /**
     * Only the DSN goes into the arguments, not the view model. A fragment re-created from its
     * arguments can therefore rebuild its state in onCreate.
     */
    public static DeviceTabNotifFragment newInstance(ViewModel deviceModel) {
        DeviceTabNotifFragment frag = new DeviceTabNotifFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DSN, deviceModel.getDevice().getDsn());
        frag.setArguments(args);
        return frag;
    }

    public DeviceTabNotifFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance and a device manager that already knows this
        // DSN. The view model is then looked up for that device object.
        AylaDevice device = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(getArguments().getString(ARG_DSN));
        _deviceModel = AMAPCore.sharedInstance().getSessionParameters().viewModelProvider.viewModelForDevice(device);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_all_devices, container, false);

        _emptyView = (TextView) view.findViewById(R.id.empty);
        _recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The list starts hidden behind the "fetching" text until a fetch response arrives.
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setVisibility(View.GONE);
        _emptyView.setVisibility(View.VISIBLE);
        _emptyView.setText(R.string.fetching_notifications);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(MainActivity.getInstance());
        _recyclerView.setLayoutManager(lm);
        ImageButton b = (ImageButton) view.findViewById(R.id.add_button);
        b.setOnClickListener(this);
        // Cleared before each fetch, so a re-created view does not append a second copy of the
        // earlier results.
        _deviceNotifications.clear();
        // The wait dialog opened here is dismissed in both the success and the error listener.
        MainActivity.getInstance().showWaitDialog(R.string.please_wait, R.string.please_wait);
        //fetch all the device notifications
        _deviceModel.getDevice().fetchNotifications(new Response.Listener<AylaDeviceNotification[]>() {
            @Override
            public void onResponse(AylaDeviceNotification[] deviceNotifications) {

                if (deviceNotifications.length > 0) {
                    _recyclerView.setVisibility(View.VISIBLE);
                    _emptyView.setVisibility(View.GONE);
                } else {
                    _recyclerView.setVisibility(View.GONE);
                    _emptyView.setVisibility(View.VISIBLE);
                }
                MainActivity.getInstance().dismissWaitDialog();
                // Results are appended to the shared list before a new adapter is built over it,
                // so getItemCount sees them straight away.
                _deviceNotifications.addAll(Arrays.asList(deviceNotifications));
                _recyclerView.setVisibility(View.VISIBLE);
                _emptyView.setVisibility(View.GONE);
                _recyclerView.setAdapter(new NotificationAdapter(DeviceTabNotifFragment.this, _deviceModel, _deviceNotifications));
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // On failure the list stays empty and the "fetching" text stays visible. The error
                // is shown as a snackbar on the activity's content view only when the activity is
                // available.
                MainActivity.getInstance().dismissWaitDialog();
                Activity activity = MainActivity.getInstance();
                if (activity != null) {
                    View view = activity.findViewById(android.R.id.content);
                    Snackbar.make(view, "Error in fetching Notifications: " + error.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }

            }
        });


        return view;
    }

    @Override
    public void onClick(View v) {
        // Passing null as the notification opens the screen for creating a new notification rather
        // than editing one.
        DeviceNotificationsFragment frag = DeviceNotificationsFragment.newInstance(_deviceModel.getDevice(), null);
        MainActivity.getInstance().pushFragment(frag);
    }

    /**
     * index is the adapter position captured when the row was bound, used against the same shared
     * list. The dialog names the notification by its type's string value. Nothing is deleted
     * unless the positive button is pressed.
     */
    private void onLongClick(final int index) {
        final AylaDeviceNotification deviceNotification = _deviceNotifications.get(index);
        new AlertDialog.Builder(MainActivity.getInstance())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_notification_title)
                .setMessage(MainActivity.getInstance().getResources().getString(R.string.delete_notification_message,
                        deviceNotification.getNotificationType().stringValue()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _deviceModel.getDevice().deleteNotification(
                                deviceNotification, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                    @Override
                                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                        AylaLog.d(LOG_TAG, "Successfully Deleted the Notification");
                                        // The captured object is removed, not the index, and the
                                        // adapter is rebuilt so positions captured at bind time
                                        // match the shortened list. On error the list is left
                                        // untouched and only a toast is shown.
                                        _deviceNotifications.remove(deviceNotification);
                                        _recyclerView.setAdapter(new NotificationAdapter(DeviceTabNotifFragment.this, _deviceModel, _deviceNotifications));
                                    }
                                }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(AylaError error) {
                                        Toast.makeText(getContext(),
                                                ErrorUtils.getUserMessage(MainActivity.getInstance(), error, R.string.unknown_error),
                                                Toast.LENGTH_LONG)
                                                .show();

                                    }
                                });
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        private final TextView _notificationType;

        public NotificationViewHolder(View v) {
            super(v);
            _notificationType = (TextView) v.findViewById(R.id.notif_type);
        }
    }

    private static class NotificationAdapter extends RecyclerView.Adapter {
        /**
         * Holds the fragment only weakly, so the adapter alone does not keep it reachable. Long
         * presses are routed back through this reference.
         */
        private final WeakReference<DeviceTabNotifFragment> _frag;
        private final ViewModel _deviceModel;
        /**
         * The same list instance the fragment owns, so removals made by the fragment are seen
         * here.
         */
        private final List<AylaDeviceNotification> _deviceNotifications;

        public NotificationAdapter(DeviceTabNotifFragment fragment, ViewModel deviceModel,
                                   List<AylaDeviceNotification> deviceNotifications) {
            _frag = new WeakReference<>(fragment);
            _deviceModel = deviceModel;
            _deviceNotifications = deviceNotifications;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_notification, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Each row shows a friendly name for its notification type. A tap opens that
            // notification for editing, and a long press passes this position to the fragment.
            final AylaDeviceNotification deviceNotification = _deviceNotifications.get(position);
            NotificationViewHolder h = (NotificationViewHolder) holder;
            String value = DeviceNotificationsFragment.friendlyNameForNotification(deviceNotification.getNotificationType());
            h._notificationType.setText(value);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().pushFragment(
                            DeviceNotificationsFragment.newInstance(_deviceModel.getDevice(), deviceNotification));
                }
            });

            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    _frag.get().onLongClick(position);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return _deviceNotifications.size();
        }
    }
}
