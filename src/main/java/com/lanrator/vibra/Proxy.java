/*
 * Drives the device vibrator for one-shot buzzes, generated on/off trains and caller-supplied
 * patterns, but only after SetVibra has supplied a Vibrator. One-shot buzzes and cancels go
 * through a single-thread executor, which runs them in submission order, while pattern calls reach
 * the vibrator on the caller's thread. Each pattern is laid out as [delay, on, off, ...]. Slot 0
 * is a delay chosen by getTimeout so that a new pattern stays in step with a repeating one still
 * running. The last pattern, its start time and whether it repeats are kept for that purpose.
 */
package com.lanrator.vibra;

import android.os.Build;
import android.os.Vibrator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Proxy
{
	static Vibrator vibra=null;

	/**
	 * Arrays are cached by length for lengths under 128 and reused by later patterns of the same
	 * length; longer ones are allocated on each call.
	 */
	static long[][] patterns=new long[128][];
	
	static boolean repeating=false;
	static long prevPatternStartAt=-1;
	static long[] prevPattern=null;
	
	static ExecutorService threads = Executors.newFixedThreadPool(1);
	
	enum Action
	{
		Vibra,
		Off
	};

	public static void SetVibra(Vibrator value)
	{
		// Cancels the old vibrator so that anything it was playing does not continue after the
		// swap.
		if(vibra!=null)
		{
			vibra.cancel();
		}
		
		vibra=value;
	}

	public static int getVibraState()
	{
		// Returns 2 on Lollipop or later with a vibrator present, 1 on older systems with one, and
		// 0 when none is set or the hardware has none.
		if(vibra != null && vibra.hasVibrator())
		{
			if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
			{
				return 2;
			}
			
			return 1;
		}

		return 0;
	}
	
	public static void stopVibrate()
	{
		if(vibra!=null)
		{
			// Clearing these makes the next pattern start with no delay instead of aligning to the
			// stopped one.
			prevPattern=null;
			repeating=false;
			// Waits for the cancel, so that a pattern started right after it is not cancelled.
			try
			{
				threads.submit(new VibraOnGUi().SetMute()).get();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public static void vibrate(int millis)
	{
		if(vibra!=null) threads.submit(new VibraOnGUi().SetMillis(millis));
	}
	
	static long[] getPattern(int count)
	{
		if(count>=patterns.length)
		{
			return new long[count];
		}
		
		if(patterns[count]==null)
		{
			patterns[count]=new long[count];
		}
		
		return patterns[count]; 
	}
	
	static long[] getPattern(int totalMillis,int onMillis,int offMillis,int extraItems)
	{
		// For example, total 1000, on 100 and off 150 give 1000 / 250 = 4 cycles, so 4 * 2 + 2 =
		// 10 slots.
		int count=extraItems+totalMillis/(onMillis+offMillis)*2;
		return getPattern(count);
	}
	
	/**
	 * Writes slot 0 so a new pattern follows the phase of a repeating previous one laid out as
	 * [delay, on, off, ...]. For example, with delay 0, on 100 and off 150 started 420 ms earlier:
	 * 420 % 250 = 170, which is past the on phase, so timeout is the 250 - 170 = 80 ms left of the off phase.
	 */
	static void getTimeout(long[] myPattern,long startAt)
	{
		long timeout=0;
		
		if(repeating && prevPattern!=null)
		{
			long offset=startAt-prevPatternStartAt;
			
			if(offset<=prevPattern[0])
			{	
				timeout=prevPattern[0]-offset;
			}
			else
			{
				offset=offset-prevPattern[0];
				offset=offset%(prevPattern[1]+prevPattern[2]);
				
				if(offset<prevPattern[1])
				{
					timeout=0;
				}
				else
				{
					timeout=prevPattern[1]+prevPattern[2]-offset;
				}
			}
		}

		myPattern[0]=timeout;
	}
	
	public static void vibrate(int totalMillis,int onMillis,int offMillis,boolean repeat)
	{
		if(vibra!=null)
		{
			long startAt=System.currentTimeMillis();
			
			long []myPattern=getPattern(totalMillis, onMillis, offMillis, 2);
			
			getTimeout(myPattern, startAt);

			// With 10 slots this fills slots 1 to 8 with on/off pairs and slot 9 with a final on;
			// repeating from slot 2 then loops off, on, ..., on.
			for(int i=1;i<myPattern.length-1;i+=2)
			{
				myPattern[i]=onMillis;
				myPattern[i+1]=offMillis;
			}
			
			myPattern[myPattern.length-1]=onMillis;
			
			vibra.vibrate(myPattern, repeat==false?-1:2);

			prevPatternStartAt=startAt;
			prevPattern=myPattern;
			repeating=repeat;
		}
	}
	
	public static void vibratePattern(int index,int[] pattern)
	{
		if(vibra!=null)
		{
			long startAt=System.currentTimeMillis();
			
			boolean evenItems=pattern.length%2==0;
			boolean addItem=false;
			
			if(evenItems==true&&index>=0) 
			{
				addItem=true;
			}
			
			int extraItems=addItem?2:1;
			
			long []myPattern=getPattern(pattern.length+extraItems);
			
			getTimeout(myPattern, startAt);

			for(int i=0;i<pattern.length;i++)
			{
				myPattern[1+i]=pattern[i];
			}
			
			// An entry equal to pattern[index] is appended after the loop body, so pattern [100,
			// 200, 300, 400] with index 1 gives [delay, 100, 200, 300, 400, 200], repeating from
			// slot 3 as 300, 400, 200.
			if(evenItems==true&&index>=0)
			{
				myPattern[myPattern.length-1]=myPattern[1+index];
			}
			
			// A repeat of -1 plays once; otherwise index + 2 skips the delay slot, so the loop
			// starts at pattern[index + 1].
			vibra.vibrate(myPattern, index<0?-1:index+2);
			
			prevPatternStartAt=startAt;
			prevPattern=myPattern;
			repeating=index<0?false:true;
		}
	}
	
	static class VibraOnGUi implements Runnable
	{
		Action action;
		long millis;

		public VibraOnGUi SetMillis(long value)
		{
			millis=value;
			action=Action.Vibra;

			return this;
		}

		public VibraOnGUi SetMute()
		{
			action=Action.Off;

			return this;
		}
		
		@Override
		public void run()
		{
			switch(action)
			{
				case Vibra:
				{
					vibra.vibrate(millis);
				}break;

				case Off:
				{
					vibra.cancel();
				}break;
			}
		}
	}
}
