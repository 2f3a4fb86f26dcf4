/*
 * Maps a clicked control's resource ID to a new screen object wired to the given controller. The
 * info, fault and gauge buttons and the Android home ID each get their own view type, and any
 * other ID throws InvalidParameterException.
 */
package com.dranobex.paclink.view;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.ui.R;
import com.dranobex.paclink.view.screens.FaultsView;
import com.dranobex.paclink.view.screens.GaugesView;
import com.dranobex.paclink.view.screens.HomeView;
import com.dranobex.paclink.view.screens.InformationView;
import com.dranobex.paclink.view.screens.SuperScreen;

import java.security.InvalidParameterException;

public class ScreenFactory {
	
	//Custom PacLink constants outside of Android
	public static final int PACLINK_ADAPTOR_CHOICE_CHANGED = 32;

    /**
     * Each call builds a fresh screen, and the caller receives the value that setController
     * returns, typed as SuperScreen.
     */
    public static SuperScreen createFragment(int btnID, IPacLinkControllerInterface controller) throws InvalidParameterException {
        SuperScreen screen;
        switch (btnID) {
            case R.id.info_button:
                screen = (new InformationView()).setController(controller);
                break;
            case R.id.fault_button:
                screen = (new FaultsView()).setController(controller);
                break;
            case R.id.gauge_button:
                screen = (new GaugesView()).setController(controller);
                break;
            case android.R.id.home:
                screen = (new HomeView()).setController(controller);
                break;
            default:
                throw new InvalidParameterException("Parameters argument is either null or invalid");
        }

        return screen;
    }
}
