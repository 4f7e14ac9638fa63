package com.wp.callerid;

/**
 * The bound interface of ListenerService: reports and switches the call listener.
 */
interface IListenerService {
	boolean isStarted();
	void start();
	void stop();
}
