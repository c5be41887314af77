/*
 * Fills a gauge in five one-second steps of a fifth of its maximum each; an interrupted sleep
 * skips that step's update.
 */
package cn.lantaria.googlemap;

import javax.microedition.lcdui.Gauge;

public class GaugeRunnable implements Runnable {

	private Gauge g;
	
	public GaugeRunnable(Gauge g)
	{
		this.g=g;
	}
	
	public void run() {

		int avg=g.getMaxValue()/5;
		for (int i = 1; i <= 5; i++) {
			try {
				Thread.sleep(1000);
	
				g.setValue(i*avg);
				
			} catch (InterruptedException e) {
			} 
			
		}
	
	}

}
