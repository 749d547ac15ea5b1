package hud_Tools;

import garteria.Hud_MainMsg;

/**
 * 定时器线程：MSG_TIMER_TICK_200MS 每 200ms、MSG_TIMER_TICK_1S 每 1s 计数一次，并把 msgId 发给 Hud_MainMsg。
 * close() 或线程中断后退出。
 */
public class Hud_Timer implements Runnable {
	private final int msgId;
	private volatile int counter = 0;
	private volatile boolean running = true;

	public Hud_Timer(int msgId) {
		this.msgId = msgId;
	}

	public void run() {
		long period = msgId == Hud_MainMsg.MSG_TIMER_TICK_200MS ? 200 : 1000;
		while (running) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				break;
			}
			if (!running)
				break;
			counter++;
			Hud_MainMsg.sendMsg(msgId);
		}
	}

	public void setCouter(int value) {
		counter = value;
	}

	public int getCounter() {
		return counter;
	}

	public void close() {
		running = false;
	}
}
