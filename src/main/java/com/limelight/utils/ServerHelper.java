/*
 * Builds the intent that opens the Game screen. The computer's active address and port, its HTTPS
 * port and uuid, and the app's name and id travel as plain extras.
 */
package com.limelight.utils;

import android.app.Activity;
import android.content.Intent;

import com.limelight.Game;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;

public class ServerHelper {
    /** The intent that starts the stream screen for the app on the computer. */
    public static Intent createStartIntent(Activity parent, NvApp app, ComputerDetails computer,
                                           ComputerManagerService.ComputerManagerBinder managerBinder) {
        // The screen gets no ComputerDetails or NvApp object, only these keys, so it must read
        // each one back under the same name.
        return new Intent(parent, Game.class)
                .putExtra("host", computer.activeAddress.address)
                .putExtra("port", computer.activeAddress.port)
                .putExtra("https_port", computer.httpsPort)
                .putExtra("uuid", computer.uuid)
                .putExtra("app_name", app.getAppName())
                .putExtra("app_id", app.getAppId());
    }
}
