/*
 * Contract for chart views: redraw data, colours, structure or title, and set or clear a
 * highlighted element of one series.
 */
package lorsaria.tesoftware.model;

import lorsaria.tesoftware.util.Series;

public interface ChartCommon
{
	void update();
	void updateColors();
	void updateStructure();
	void updateTitle();
	void setSelected(Series selected, int element_selected);
	void removeSelected();
}
