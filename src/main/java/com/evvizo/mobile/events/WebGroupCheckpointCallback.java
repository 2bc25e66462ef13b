/*
 * Receives the error reasons when WebGroupHandler.isSuccessfulSoFar finds failed required calls.
 */
package com.evvizo.mobile.events;

import com.evvizo.jingitcore.networking.FutureWebResult;

import java.util.List;

public interface WebGroupCheckpointCallback{
    
	public abstract void onFailure(List<FutureWebResult.ErrorReason> errorReasons);
	
}
