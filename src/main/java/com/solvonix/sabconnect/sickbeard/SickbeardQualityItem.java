/*
 * A checkable quality row: QualityName for matching and conversion, ListQualityName as its label,
 * and IsChecked as its toggle state.
 */
package com.solvonix.sabconnect.sickbeard;

public class SickbeardQualityItem{
	public SickbeardQualityItem(){};
	public SickbeardQualityItem(String qualityName, String listQualityName, Boolean isChecked){
		QualityName = qualityName; IsChecked = isChecked; ListQualityName = listQualityName;
	}
	public Boolean IsChecked = false;
	public String QualityName = "";
	public String ListQualityName = "";
}
