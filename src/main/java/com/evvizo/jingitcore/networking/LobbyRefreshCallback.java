package com.evvizo.jingitcore.networking;

import android.os.Handler;

import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Lobby;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;

/**
 * This class is called when the web api communicator returns with the new lobby info and overwrites the current lobby
 * with the params from this object.
 */
final class LobbyRefreshCallback extends WebCallback {

	LobbyRefreshCallback(Handler handler) {
        super(handler);
    }

	@Override
    public final void onSuccess(Object aObject) {
		final Lobby lobby = (Lobby)aObject;
		if (lobby != null) {
            EvvizoCore.getInstance().setLobby(lobby);
		}
    }

	@Override
	public final void onFinish() {
		UrlConnectionManager.isRefreshingLobby = false;
	}

    @Override
    public final void onFailure(ErrorReason aReason, String aMessage) {
        // Do nothing
    }

}
