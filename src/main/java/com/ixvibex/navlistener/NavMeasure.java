package com.ixvibex.navlistener;

import android.location.Location;

import java.util.ArrayList;

public class NavMeasure {

	Object value;
	NavSource navSource;
	String name;
	NavMeasure[] depends;
	ArrayList<NavMeasure> measures;	
	MeasureCalculator measureCalculator;
	MeasureCalculator calculator;
	
	public boolean available;
	public boolean setFromInstruments;
	
	void setCalculator(MeasureCalculator calc)
	{
		this.measureCalculator = calc;
	}
	
	/**
	 * Value stays null, so getD and getL return null, until a set call.
	 */
	NavMeasure(NavSource navSource, String name, NavMeasure[] depends, ArrayList<NavMeasure> measures)
	{
		this.navSource = navSource;
		this.name = name;
		this.depends = depends;
		this.measures = measures;
		this.available = false;
		this.setFromInstruments = false;
		value = null;
	}
	
	
	/**
	 * Marks the value as coming from instruments, so calcDependencies never recomputes it
	 * afterwards.
	 */
	public void set(double value) {
		this.value = value;
		this.available = true;
		setFromInstruments = true;
		navSource.sendToListeners(name, value);
		calcDependencies();
	}
	
	/**
	 * Leaves setFromInstruments as it was, so a manual value can still be replaced by calculation.
	 */
	public void  setManual(double value)
	{
		this.value = value;
		this.available = true;
		navSource.sendToListeners(name, value);
		calcDependencies();
	}
	
	
	public void set(Location value) {
		this.value = value;
		this.available = true;
		setFromInstruments = true;
		navSource.sendToListeners(name, value);
		calcDependencies();
	}
		
	public Double getD() 
	{
		return (Double) value;
	}	
	
	public Location getL() 
	{
		return (Location) value;
	}
	
	boolean dependenciesAvailable()
	{
		for(NavMeasure dep: depends)
			if(dep.available==false)
				return false;
		
		return true;
	}
	
	boolean dependsOn(NavMeasure measure)
	{
		for(NavMeasure dep: depends)
			if(dep==measure)
				return true;
		return false;
	}
	
	boolean dependsOn(NavMeasure[] measures)
	{
		for(NavMeasure measure : measures)
			if(dependsOn(measure))
				return true;
		return false;
	}
	
	public abstract class MeasureCalculator
	{		
		abstract double calc();
		
		/**
		 * Runs only when every dependency is available. The value is what calc returns.
		 */
		void execute()
		{
			if(dependenciesAvailable())
			{
				value = calc();
				navSource.sendToListeners(name, value);
				available = true;
				calcDependencies();
			}
		}
	
	}
	
	/**
	 * Recalculates the measures that depend on this one and that the instruments do not send. One
	 * that depends on another of them is left to that one, which passes it on.
	 */
	void calcDependencies()
	{
		ArrayList<NavMeasure> dependents = new ArrayList<NavMeasure>();
		for(NavMeasure m: measures)
			if(m.depends!=null && m.dependsOn(this) && !m.setFromInstruments)
				dependents.add(m);
		NavMeasure[] dependentArray = dependents.toArray(new NavMeasure[0]);
		for(NavMeasure dep: dependentArray)
			if(!haveDependencyOn(dep, dependentArray))
				dep.measureCalculator.execute();
	}
	
	/**
	 * Follows only calculated measures. Recursion ends only if the depends graph has no cycles.
	 */
	boolean haveDependencyOn(NavMeasure measure, NavMeasure[] measures)
	{
		if(measure.depends==null || measure.setFromInstruments)
			return false;
		if(measure.dependsOn(measures))
			return true;
		for(NavMeasure dep: measure.depends)
			if(haveDependencyOn(dep, measures))
				return true;
		return false;
	}
		
}
