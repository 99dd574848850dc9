/* Stand-in for the hosting server's named task scheduler: a thread pool that runs each Runnable once at a given time
   (epoch milliseconds); pending tasks can be counted and removed. */
package com.adventnet.management.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static final Map<String, Scheduler> schedulers = new ConcurrentHashMap<>();

	private final String name;
	private final ScheduledThreadPoolExecutor pool;
	private final List<Pending> pending = new CopyOnWriteArrayList<>();

	private class Pending implements Runnable
	{
		final Runnable task;
		volatile ScheduledFuture<?> future;

		Pending(Runnable task)
		{
			this.task = task;
		}

		@Override
		public void run()
		{
			pending.remove(this);
			try
			{
				task.run();
			}
			catch (Throwable t)
			{
				LOGGER.log(Level.SEVERE, "Task failed in scheduler " + name, t);
			}
		}
	}

	private Scheduler(String name, int threads)
	{
		this.name = name;
		AtomicInteger count = new AtomicInteger();
		pool = new ScheduledThreadPoolExecutor(Math.max(1, threads), r ->
		{
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		pool.setRemoveOnCancelPolicy(true);
	}

	public static Scheduler createScheduler(String name, int threads)
	{
		Scheduler s = new Scheduler(name, threads);
		Scheduler old = schedulers.put(name, s);
		if (old != null)
		{
			old.stopThis();
		}
		return s;
	}

	public static Scheduler getScheduler(String name)
	{
		return schedulers.get(name);
	}

	// The pool's threads start with the first task.
	public void start()
	{
	}

	public void scheduleTask(Runnable task, long atMillis)
	{
		Pending p = new Pending(task);
		pending.add(p);
		p.future = pool.schedule(p, Math.max(0, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	public void removeTask(Runnable task)
	{
		for (Pending p : pending)
		{
			if (p.task == task)
			{
				pending.remove(p);
				if (p.future != null)
				{
					p.future.cancel(false);
				}
			}
		}
	}

	public int getNumTasks()
	{
		return pending.size();
	}

	public void stopThis()
	{
		pool.shutdownNow();
		pending.clear();
	}

	public void cleanUp()
	{
		pending.clear();
		schedulers.remove(name, this);
	}
}
