/*
 * Keeps a rolling speed profile by whole-degree direction: each of 360 slots holds its last
 * CARD_QUEUE_LEN speed samples and their mean. add pushes a sample into one slot and refreshes
 * that mean, while getSpeed and maxInRange read only the stored means.
 */
package com.ixvibex.gps_compass.navig;

import java.util.LinkedList;
import java.util.Queue;

class Cardiod 
{
	final static int CARD_QUEUE_LEN = 10;
	
	class CardiodAngle
	{
		Queue<CardiodAngleElement> q;
		float averageSpeed;
		class CardiodAngleElement
		{ 
			int timeStamp;
			float effectiveSpeed; 
			CardiodAngleElement(float _effectiveSpeed, int _timeStamp)
			{
				timeStamp = _timeStamp;
				effectiveSpeed = _effectiveSpeed;
			}
		}
		CardiodAngle()
		{
			q = new LinkedList<CardiodAngleElement>();
		}
		 
		void add(float speed, int timeStamp)
		{
			q.add(new CardiodAngleElement(speed, timeStamp));
		}
		void updateAverageSpeed()
		{
			int n = q.size();
			float sum = 0;
			for(CardiodAngleElement element : q)
				sum += element.effectiveSpeed;
			// n is at least 1 here, because the only caller runs this right after adding a sample.
			averageSpeed = sum/n;
		}
	}
	
	CardiodAngle[] angle = new CardiodAngle[360];
	
	
	Cardiod()
	{
		for(int i = 0; i<360; i++)
			angle[i] = new CardiodAngle();
	}
	void reset()
	{
		for(int i = 0; i<360; i++)
		{
			while(angle[i].q.poll() != null);
			angle[i].averageSpeed = 0;
		}
	}
	
	/**
	 * Folds any angle into 0..359, e.g. -370 becomes 350 and 725 becomes 5.
	 */
	int putInRange(int theta)
	{
		while(theta < 0)
			theta += 360;
		return theta%360;
	}
	
	float maxInRange(int thetasmall, int thetabig)
	{
		float max = 0;
		
		thetasmall = putInRange(thetasmall);
		thetabig = putInRange(thetabig);
		
		// A range such as 350 to 10 crosses north and is scanned as 350..359 then 0..10; max
		// starts at 0, so an all-negative range yields 0.
		if(thetasmall <= thetabig)
		{
			for(int i = thetasmall; i <= thetabig; i++)
				if(angle[i].averageSpeed > max)
					max = angle[i].averageSpeed;
		}
		else
		{
			for(int i = thetasmall; i < 360; i++)
				if(angle[i].averageSpeed > max)
					max = angle[i].averageSpeed;
			for(int i = 0; i <= thetabig; i++)
				if(angle[i].averageSpeed > max)
					max = angle[i].averageSpeed;
		}
		return max;
	}

	float getSpeed(int theta)
	{
		theta = putInRange(theta);
		
		return angle[theta].averageSpeed;
	}
	
	void add(int theta, float velocity, int time)
	{
		if(angle[theta].q.size() >= CARD_QUEUE_LEN)
			angle[theta].q.poll();
		
		angle[theta].add(velocity, time);
		angle[theta].updateAverageSpeed();
	}
}
