/*
 * Fluent set of synchronisation options: each one-argument method stores its value and returns
 * this for chaining, and the same-named no-argument method reads it back. All flags start false
 * and the callback starts null, so new SyncOptions().noRetry(true) changes only that flag.
 */
package de.norlerex.dev.wfc.model;

import de.norlerex.dev.wfc.interfaces.callbacks.OrderSyncCallback;

public class SyncOptions {

	private boolean dontDelete = false;
	private boolean noRetry = false;
	private boolean ignoreConnectionType = false;
	private OrderSyncCallback orderSyncCallback = null;

	private boolean orderDataOnly = false;

	public SyncOptions (){

	}

	public SyncOptions dontDelete(boolean dontDelete){
		this.dontDelete = dontDelete;
		return this;
	}

	public SyncOptions noRetry(boolean noRetry){
		this.noRetry = noRetry;
		return this;
	}

	/**
	 * bei true spielt der vom user eingestellte verbindungstyp keine rolle
	 */
	public SyncOptions ignoreConnectionType(boolean ignoreConnectionType){
		this.ignoreConnectionType = ignoreConnectionType;
		return this;
	}

	/**
	 * Schränkt die Synchronisation auf die Auftragsdaten ein
	 */
	public SyncOptions orderDataOnly(boolean orderDataOnly){
		this.orderDataOnly = orderDataOnly;
		return this;
	}

	/**
	 * Stores the callback that getOrderSyncCallback returns; passing null makes hasCallback return
	 * false.
	 */
	public SyncOptions orderDataSyncCallback(OrderSyncCallback orderSyncCallback){
		this.orderSyncCallback = orderSyncCallback;
		return this;
	}

	public boolean dontDelete(){
		return this.dontDelete;
	}

	public boolean noRetry(){
		return this.noRetry;
	}

	public boolean ignoreConnectionType(){
		return this.ignoreConnectionType;
	}

	public boolean orderDataOnly(){
		return this.orderDataOnly;
	}

	public OrderSyncCallback getOrderSyncCallback(){
		return this.orderSyncCallback;
	}

	public boolean hasCallback(){
		return this.orderSyncCallback != null;
	}

}
