/*
 * Declares the callback contract MenuAndToolBar drives: numeric object-type and task codes, plus
 * doTask, whose false result makes the toolbar disable the control that sent the task.
 */
package com.melletra.sqdr.mgr.client;

public interface MenuHandler
{

	/**
	 * Object codes run 1 to 7, and registerMainHandler stores one of them as the main object type.
	 */
	public static final int GROUP_OBJECT = 1;
	public static final int AGENT_OBJECT = 2;
	public static final int SUBSCRIPTION_OBJECT = 3;
	public static final int PUBLICATION_OBJECT = 4;
	public static final int CONFIG_OBJECT = 5;
	public static final int OTHER_OBJECT = 6;
	public static final int WORKER_OBJECT = 7;

	/**
	 * Task codes are distinct powers of two from 1 to 65536, so each takes its own bit, and NONE
	 * (0) matches none of them.
	 */
	public static final int ADD_TASK = 1;
	public static final int DELETE_TASK = 2;
	public static final int START_TASK = 4;
	public static final int STOP_TASK = 8;
	public static final int OFFLINE_TASK = 16;
	public static final int ONLINE_TASK = 32;
	public static final int QUIESCE_TASK = 64;
	public static final int CHANGE_STARTUP_MODE_TASK = 128;
    public static final int UPDATE_TASK = 256;
    public static final int REFRESH_TASK = 512;
    public static final int SAVE_TASK = 1024;
    public static final int UNDO_TASK = 2048;
    public static final int STANDBY_TASK = 4096;
    public static final int DELETE_GROUP_TASK = 8192;
    public static final int DISABLE_TASK = 16384;
    public static final int VIEW_TASK = 32768;
    public static final int VALIDATE_TASK = 65536;
	
	public static final int NONE = 0;
	
    public abstract boolean doTask(int task);
}
