/*
 * Supplies the controller used by the views: a new PacLinkManager bound to the given context,
 * returned as the controller interface.
 */
package com.dranobex.paclink.view.activity;

import android.content.Context;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.primarycontroller.PacLinkManager;

public class ControllerFactory {

    public static IPacLinkControllerInterface getPaclinkController(Context context){
        return new PacLinkManager(context);
    }
}
