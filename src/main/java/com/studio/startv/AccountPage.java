/*
 * Account screen that waits for the shared PA client to report connection state 1, then switches
 * to the page name given to the constructor. The static client is shared by all callers: connect
 * creates and initialises it at most once, disconnect closes it, and getConnectionState and
 * isConnected read its state. update polls that state on every frame. The soft keys depend on the
 * MIDlet's trial state. Key code -6 retries the connection, and -7 leaves either to the next page
 * or, after the trial is over, to "LogoutRequest".
 */
package com.studio.startv;

import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.Command;
import com.al.bpgamedev.util.ProgressSource;
import com.norbelio.pa.client.PaClient;

import javax.microedition.lcdui.Graphics;

/** 账户页面 */
public final class AccountPage extends GameScreen implements ProgressSource
{
	/** 登录方式 */
	public static int loginMode = 1;

	/** 进度条，用于显示加载进度 */
	private int loadProgress = 0;
	
	/** 要跳转的页面 */
	private String nextPage = null;
	
	/** 连接到PA的客户端 */
	public static PaClient client = null;
	
	/**
	 * 创建一个新的登录页面
	 * @param nextPageName 要跳转的页面名 
	 */
	public AccountPage(String nextPageName) 
	{
		nextPage = nextPageName;
	}
	
	public static final int getLoginMode() 
	{
		return loginMode;
	}
	
	protected final void enterScene() 
	{
		// These progress values are what getProgress reports while the screen loads.
		setProgress(50);
		
		//根据试玩状态设置软右键功能
		if(!(((StarTVMIDlet)getCanvas().getMidlet())).isTrialOver())
		{
			((StarTVCanvas)getCanvas()).setLeftRightButtons(StarTVCanvas.buyLabel, StarTVCanvas.tryLabel);
		}else 
		{
			((StarTVCanvas)getCanvas()).setLeftRightButtons(StarTVCanvas.buyLabel, StarTVCanvas.exitLabel);
		}
		
		setProgress(100);
	}
	
	protected final void update() 
	{
		// Nothing else moves on from here on success, so the switch relies on this per-frame poll
		// seeing state 1.
		if(isConnected())
		{
			((StarTVCanvas)getCanvas()).switchScreen(new Command(1, nextPage, null, null), this, getCanvas());
		}
	}
	
	protected final void renderScene(Graphics g) 
	{
    	ListRenderer.drawPopupText(g, null);
    	ListRenderer.drawList(g, StarTVCanvas.billingLines);
	}
	
	protected final void releaseResources() 
	{
		ListRenderer.resetList();
	}
	
	protected final void handleKeyAction(int keyCode, long action) 
	{
		switch(keyCode)
        {
        // Key codes -1 and -2 scroll the shared billing list by one step, up and down
        // respectively.
        case -1:
        	ListRenderer.scrollBy(-1);
        	break;
        case -2:
        	ListRenderer.scrollBy(1);
        	break;
        }
	}
	
	protected final void handleCommand(int keyCode, String cmd) 
	{
        if(keyCode == -7)
        {
    		
    		// While the trial is still running, this key skips ahead to the next page without a
    		// connection; after it ends, it goes to the logout request page instead.
    		if(!(((StarTVMIDlet)getCanvas().getMidlet())).isTrialOver())
    		{
    			((StarTVCanvas)getCanvas()).switchScreen(new Command(1, nextPage, null, null), this, getCanvas());
    		}else 
    		{
    			((StarTVCanvas)getCanvas()).switchScreen(new Command(1, "LogoutRequest", null, null), this, getCanvas());
    		}
			return;
		}else if(keyCode == -6)
		{
			// Connecting again is skipped when the state already reads 1.
			if(isConnected()) return;
			retryConnect();
		}
	}

	public final int getProgress()
    {
    	return loadProgress;
    }
	
	/** 
	 * 设置当前加载进度 
	 * @param progress
	 */
	public final void setProgress(int progress)
    {
    	loadProgress = progress;
    }
	
	/** 使用PA客户端连接 */
	public static final void connect(StarTVMIDlet parent)
	{
		// The field is assigned before init runs, so if init throws, the non-null client stays in
		// place and later calls never build a new one; any exception is swallowed.
		if(client == null) 
		{
			try {
				client = new PaClient();
				
				client.init(parent);
			}catch(Exception e)
			{
			}
		}
	}

	public static final void disconnect()
	{
		// The field is not cleared, so a later connect call keeps reusing this disconnected
		// client.
		if(client != null) client.disconnect();
	}
	
	/** 是否已经成功连接到PA */
	public static final boolean isConnected()
	{
		// State 1 is the only value this class treats as connected.
		if(getConnectionState() == 1) return true;
		return false;
	}

	/** PA客户端的连接状态 */
	public static final int getConnectionState()
	{
		if(client != null)
		{
			return client.getState();
		}
		// Without a client the state reads 0, so isConnected is false.
		return 0;
	}
	
    public final void retryConnect()
    {
		try {
			client.connect();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
    }
}
