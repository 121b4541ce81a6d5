/*
 * Watches a connection for silence. The thread waits up to 2000 ms at a time, and each wait that
 * ends without notifyAlive counts as a miss and makes the parent send a hello. notifyAlive resets
 * the count through a shared lock and condition. When misses exceed the limit from setHeartBeat,
 * it reports the timeout to the parent and stops, so setHeartBeat and setServerId must be called
 * before start.
 */
package com.obtazo.airborne.client.network;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeartBeatMgr extends Thread
{
	// in order to terminate running thread, this member variable is needed
	private volatile boolean mTerminated = false;
	private ABConnection mParent = null;
	private int mHeartBeatTime = 0;
	private int mMaxHeartBeatTime = 0;
	private int mServerId;
		
	final Lock mLock = new ReentrantLock();
	final Condition mStateChanged = mLock.newCondition();
	
	public HeartBeatMgr(ABConnection parent) 
	{
		super("Heart Beat Mgr");

		mParent = parent;
	}
	
	public void notifyAlive()
	{
		try
		{
			mLock.lock();

			// -1 marks an alive signal; run turns it back into 0, and if the signal lands while
			// run is not waiting, run skips its next wait.
			mHeartBeatTime = -1;
			mStateChanged.signal();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally {
			mLock.unlock();
		}
	}
	
	public void setHeartBeat(int time)
	{
		mMaxHeartBeatTime = time;
		mHeartBeatTime = 0;
	}
	
	public void setServerId(int serverId)
	{
		mServerId = serverId;
	}
	
	/**
	 * Only sets the flag; run checks it at the top of the loop, so the thread can take up to one
	 * 2000 ms wait to end.
	 */
	public void terminate()
	{
		mTerminated = true;
	}
	
	@Override
	public void run()
	{
		while (!mTerminated)
		{
			try 
			{
				mLock.lock();
				
				if(mHeartBeatTime != -1)
				{						
					try {
						mStateChanged.await(2000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}							
				}
																			
				if(mHeartBeatTime == -1)
				{
					mHeartBeatTime = 0;
				}
				else
				{
					mHeartBeatTime++;
					
					Log.v("==HeartBeatManager==", "Timeout occurs, Send Hello to server");
					
					mParent.SendHello();
					
					// With a limit of 3, misses count 1, 2, 3, and the fourth, after about 8
					// seconds of silence, triggers the timeout. Each miss also calls SendHello,
					// which lets at most one hello through per 2000 ms.
					if(mHeartBeatTime > mMaxHeartBeatTime)
					{
						mHeartBeatTime = 0;
						mParent.onHeartBeatTimeout(mServerId);
						mTerminated = true;
					}
				}			
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				mLock.unlock();
			}
		}
	}
}
