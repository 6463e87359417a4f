/*
 * Stand-in for the V2Ray engine's NGManager (served by no registry here). No tunnel: starting is a
 * TCP connection, off the main thread, to the host and port of the vmess://, vless://, trojan:// or
 * ss:// link. Status goes out on BROADCAST_ACTION_ACTIVITY (31 or 32); from then on it answers
 * MSG_REGISTER_CLIENT (11 or 12) and MSG_STATE_STOP (closes, then 41) sent on BROADCAST_ACTION_SERVICE.
 */
package com.v2rayng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Base64;

public final class NGManager {

    public static final NGManager INSTANCE = new NGManager();

    private Socket socket;
    private Context registeredOn;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra(NGConst.BC_ACTION, 0);
            if (cmd == NGConst.MSG_REGISTER_CLIENT) {
                send(context, socket != null ? NGConst.MSG_STATE_RUNNING : NGConst.MSG_STATE_NOT_RUNNING);
            } else if (cmd == NGConst.MSG_STATE_STOP) {
                close();
                send(context, NGConst.MSG_STATE_STOP_SUCCESS);
            }
        }
    };

    public void startV2Ray(Context context, final String config) {
        final Context app = context.getApplicationContext();
        if (registeredOn != app) {
            registeredOn = app;
            IntentFilter filter = new IntentFilter(NGConst.BROADCAST_ACTION_SERVICE);
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket connection = new Socket();
                try {
                    connection.connect(address(config), 5000);
                    close();
                    socket = connection;
                    Log.i("VPN", "V2Ray connected to " + NGParser.country + " " + connection.getRemoteSocketAddress());
                    send(app, NGConst.MSG_STATE_START_SUCCESS);
                } catch (Exception e) {
                    Log.i("VPN", "V2Ray failed to reach " + NGParser.country + ": " + e.getMessage());
                    send(app, NGConst.MSG_STATE_START_FAILURE);
                }
            }
        }).start();
    }

    public static InetSocketAddress address(String link) throws Exception {
        if (link.startsWith("vmess://")) {
            JSONObject vmess = new JSONObject(new String(Base64.getDecoder().decode(link.substring(8).trim()), "UTF-8"));
            return new InetSocketAddress(vmess.getString("add"), vmess.getInt("port"));
        }
        URI uri = new URI(link.split("#")[0]);
        return new InetSocketAddress(uri.getHost(), uri.getPort());
    }

    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
                Log.i("VPN", "V2Ray stopped");
            }
        } catch (IOException ignored) {
        }
        socket = null;
    }

    private static void send(final Context context, final int state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(NGConst.BROADCAST_ACTION_ACTIVITY);
                intent.putExtra(NGConst.BC_ACTION, state);
                context.sendBroadcast(intent);
            }
        });
    }
}
