/*
 * Static helpers that each return one piece of an HTML summary page as a string, for a caller to
 * join in order: documentDeclaration, head (usually given internalCSS), bodyTop, any mix of
 * content boxes, spacers, charts and tables, then bodyBottom. No state is kept between calls.
 * Every string, title, path and description passed in is inserted as given, with no escaping. The
 * layout classes and ids written by contentBox, listTable and bodyBottom are styled only by the
 * CSS that internalCSS returns.
 */
package com.belbelio.streamline.editortabs.summary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SummaryHTMLParts {
	
	/**
	 * Title colour codes for contentBox; each one picks the matching contentBoxTag CSS class.
	 */
	public static final int CONTENT_BOX_TITLE_RED = 0;
	public static final int CONTENT_BOX_TITLE_GREEN = 1;
	public static final int CONTENT_BOX_TITLE_BLUE = 2;
	public static final int CONTENT_BOX_TITLE_ORANGE = 3;
	
	public static String bodyTop() {
		// Opens the body and the #content div, which only bodyBottom closes, so the two must be
		// used as a pair.
		return "<body><div id=\"content\"><h1>Analysis Insight</h1><h2>Provided by ARM Streamline\u2122</h2>";
	}
	
	public static String bodyBottom() {
		StringBuffer body = new StringBuffer();
		
		// The popup div starts hidden, because internalCSS places #modalPopup at left -10000px
		// with opacity 0; clicking it calls togglePopup.
		body.append("</div><div id=\"modalPopup\" onclick=\"togglePopup();\">This is the modal popup.</div></body></html>");
		
		return body.toString();
	}
	
	public static String documentDeclaration() {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";
	}
	
	/**
	 * Builds the head contents: a UTF-8 meta tag, the title, the optional CSS (null adds nothing),
	 * the fade.js script and the closing head tag.
	 */
	public static String head(String title, String css) {
		StringBuffer html = new StringBuffer();
		
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		html.append("<title>");
		html.append(title);
		html.append("</title>");
		
		if (css != null) {
			html.append(css);
		}
		
		html.append("<script src=\"fade.js\" type=\"text/javascript\"></script>");
		html.append("</head>");
		
		return html.toString();
	}
	
	/**
	 * Produces a floated 470x240 box whose nine absolutely positioned divs draw the frame, with
	 * content inside the middle .content div, which internalCSS starts 50px from the top so the
	 * title tag at left 0, top 0 does not cover it.
	 */
	public static String contentBox(int color, String title, String content) {
		StringBuffer html = new StringBuffer();
		
		html.append("<div class=\"contentBoxBG\" style=\"float: left; width: 470px; height: 240px;\"><div class=\"topLeft\"></div><div class=\"topMiddle\"></div><div class=\"topRight\"></div><div class=\"leftEdge\"></div><div class=\"middle\"><div class=\"content\">");
		html.append(content);
		html.append("</div></div><div class=\"rightEdge\"></div><div class=\"bottomLeft\"></div><div class=\"bottomMiddle\"></div><div class=\"bottomRight\"></div><div class=\"contentBoxTag\">");
		
		// Any colour outside 0 to 3, for example 7, falls through to the default and renders like
		// CONTENT_BOX_TITLE_RED; only the blue tag gets an onclick handler.
		switch (color) {
		case CONTENT_BOX_TITLE_GREEN:
			html.append("<div class=\"contentBoxTagGreen\">");
			break;
		case CONTENT_BOX_TITLE_BLUE:
			html.append("<div onclick=\"toggle('testing');\" class=\"contentBoxTagBlue\">");
			break;
		case CONTENT_BOX_TITLE_RED:
			html.append("<div class=\"contentBoxTagRed\">");
			break;
		case CONTENT_BOX_TITLE_ORANGE:
			html.append("<div class=\"contentBoxTagOrange\">");
			break;
		default:
			html.append("<div class=\"contentBoxTagRed\">");
			break;
		}
		
		html.append(title);
		
		// Closes, in order, the coloured tag div, the contentBoxTag div and the outer contentBoxBG
		// div.
		html.append("</div></div></div>");
		
		return html.toString();
	}
	
	/**
	 * Two boxes joined by this spacer take 470 + 20 + 470 = 960px, exactly the #content width, so
	 * a row holds two boxes.
	 */
	public static String contentBoxHorizontalSpacer() {
		return "<div style=\"float: left; width: 20px; height: 20px;\"><!-- --></div>";
	}
	
	/**
	 * Uses clear: both to end the current row of floated boxes and leave a 20px gap before the
	 * next row.
	 */
	public static String contentBoxVerticalSpacer() {
		return "<div style=\"clear: both; height: 20px;\"><!-- --></div>";
	}

	/**
	 * Returns a complete style element to pass as the css argument of head; the image URLs in it
	 * are relative, so they resolve against the location of the saved page.
	 */
	public static String internalCSS() {		
		StringBuffer html = new StringBuffer();
		
		html.append("<style type=\"text/css\">");
		// The frame corners and edges share the sprite content_box_bg.png and pick their slice by
		// background-position. #modalPopup is centred by margins of half its outer size: 400 +
		// 2*14 padding = 428, half is 214, and 600 + 28 = 628, half is 314.
		html.append("html { \theight: 100%; } "
				+ " body { \theight: 100%; \tmargin: 0; \tpadding: 0; font-size: 62.5%; font-family: Arial, Helvetica; background: #fff; } "
			+ "  img { border: none; } "
			+ " h1 { \tmargin: 0 auto 0 auto; \tpadding-top: 0; font-weight: normal; color: #555; } "
			+ " h2 { \tmargin-top: 0; \tpadding-top: 0; \tfont-size: 0.8em; \tfont-weight: normal; \tcolor: #555; } "
			+ " #content { \twidth: 960px; \tmin-height: 100%; \tpadding: 0 20px 0 20px; \tmargin: auto; \tborder-left: 1px solid #ccc; \tborder-right: 1px solid #ccc; \tbackground: #ededed; "
			+ " font-size: 1.4em;"
			+ "} "
			+ " .contentBoxBG { \tposition: relative; \t} "
			+ "\t.contentBoxBG .topLeft { \t\tposition: absolute; \t\tleft: -1px; top: -1px; \t\twidth: 25px; height: 5px; \t\tbackground: url(images/content_box_bg.png) no-repeat; \t\tbackground-position: 0px 0px; \t} "
			+ "\t.contentBoxBG .topMiddle { \t\tposition: absolute; \t\tleft: 24px; right: 24px; \t\ttop: -1px; \t\theight: 5px; \t\tbackground: url(images/content_box_bg.png) repeat-x; \t\tbackground-position: 0px -5px; \t} "
			+ "\t.contentBoxBG .topRight { \t\tposition: absolute; \t\tright: -1px; top: -1px; \t\twidth: 25px; height: 5px; \t\tbackground: url(images/content_box_bg.png) no-repeat; \t\tbackground-position: 0px -10px; \t} "
			+ "\t.contentBoxBG .bottomLeft { \t\tposition: absolute; \t\tleft: -1px; bottom: -1px; \t\twidth: 25px; height: 7px; \t\tbackground: url(images/content_box_bg.png) no-repeat; \t\tbackground-position: 0px -30px; \t} "
			+ "\t.contentBoxBG .bottomMiddle { \t\tposition: absolute; \t\tleft: 24px; right: 24px; \t\tbottom: -1px; \t\theight: 7px; \t\tbackground: url(images/content_box_bg.png) repeat-x; \t\tbackground-position: 0px -23px; \t} "
			+ "\t.contentBoxBG .bottomRight { \t\tposition: absolute; \t\tright: -1px; bottom: -1px; \t\twidth: 25px; height: 7px; \t\tbackground: url(images/content_box_bg.png) no-repeat; \t\tbackground-position: 0px -16px; \t} "
			+ "\t.contentBoxBG .middle { \t\tposition: absolute; \t\tleft: 2px; right: 2px; \t\ttop: 4px; bottom: 4px; \t\tbackground: #fff url(images/content_box_bg_fill.png) repeat-x; \t\tbackground-position: left bottom; \t} "
			+ "\t.contentBoxBG .leftEdge { \t\tposition: absolute; \t\tleft: -1px; top: 5px; bottom: 6px; \t\twidth: 2px; \t\tbackground: url(images/content_box_bg_edge.png) repeat-y; \t} "
			+ "\t.contentBoxBG .rightEdge { \t\tposition: absolute; \t\tright: -1px; top: 5px; bottom: 6px; \t\twidth: 2px; \t\tbackground: url(images/content_box_bg_edge.png) repeat-y; \t\tbackground-position: -2px 0px; \t} "
			+ "\t.contentBoxBG .content { \t\tposition: absolute; \t\tleft: 5px; right: 5px; \t\ttop: 50px; bottom: 5px; \t} "
			+ "\t .contentBoxTag { "
			+ "\tposition: absolute; "
			+ "\tleft: 0; top: 0;\t\t "
			+ "\t} "
			+ "\t.contentBoxTagOrange { \t\twidth: 158px; height: 20px; \t\tpadding: 12px; \t\tcolor: #fff; \t\tfont-weight: bold;"
			+ "\tbackground-repeat: no-repeat; \t\tbackground: url(images/content_box_tag_orange.png); \t\tz-index: 0; \t} "
			+ "\t.contentBoxTagBlue { \t\twidth: 158px; height: 20px; \t\tpadding: 12px; \t\tcolor: #fff; \t\tfont-weight: bold;"
			+ "\tbackground-repeat: no-repeat; \t\tbackground: url(images/content_box_tag_blue.png); \t\tz-index: 0; \t} "
			+ "\t.contentBoxTagRed { \t\twidth: 158px; height: 20px; \t\tpadding: 12px; \t\tcolor: #fff; \t\tfont-weight: bold;"
			+ "\tbackground-repeat: no-repeat; \t\tbackground: url(images/content_box_tag_red.png); \t\tz-index: 0; \t} "
			+ "\t.contentBoxTagGreen { \t\twidth: 158px; height: 20px; \t\tpadding: 12px; \t\tcolor: #fff; \t\tfont-weight: bold;"
			+ "\tbackground-repeat: no-repeat; \t\tbackground: url(images/content_box_tag_green.png); \t\tz-index: 0; \t} "
			+ "\t .chartBar { "
			+ "\tposition: absolute; "
			+ "\theight: 20px; "
			+ "\ttext-indent: -100px; "
			+ "\tfont-size: small; "
			+ "\tbackground: #4965a1; "
			+ "\tborder: solid 1px #3e578a; "
			+ "} "
			+ " table.labelValue { "
			+ "\tborder: none; "
			+ "\tmargin-left: 10px; "
			+ "\t} "
			+ "\ttable.labelValue .label { "
			+ "\t\ttext-align: right; "
			+ "\t\tpadding-right: 7px; "
			+ "\t}    "
			+ " table.labelValue .value { "
			+ "\tfont-weight: bold;"
			+ "\ttext-align: left; }  "
			+ " #modalPopup { position:absolute;"
			+ "\ttop: 50%; left: -10000px;"
			+ "\twidth: 600px; height:400px;"
			+ "\tmargin: -214px 0 0 -314px;"
			+ "\tpadding: 14px;"
			+ "\tborder: 1px solid #ccc;"
			+ "\tbackground-color: #f3f3f3; opacity: 0}");

		html.append("</style>");
		
		return html.toString();
	}
	
	/**
	 * Writes the image with a usemap pointing at mapName, then the map markup as given, so the
	 * map's name must equal mapName for the areas to apply. Next to it goes a legend table with
	 * one row per ChartValue: a 15px swatch coloured with the value's hex colour after a '#', and
	 * its description.
	 */
	public static String pieChart(String imagePath, List<ChartValue> values, String mapName, String map) {
		StringBuffer html = new StringBuffer();
		

		html.append("<div style=\"float: left; padding-left: 15px;\">");
		html.append("<img alt=\"\" src=\"");
		html.append(imagePath);
		html.append("\" usemap=\"#");
		html.append(mapName);
		html.append("\">");
		html.append(map);
		html.append("</div>");
		
		html.append("<div style=\"float: left; padding-left: 15px;\"><table>");

		for (ChartValue cv : values) {
			html.append("<tr><td style=\"width: 15px; background: #");
			html.append(cv.color.toHexString());
			html.append("\"></td><td>");
			html.append(cv.description);
			html.append("</td></tr>");
		}
		
		html.append("</table></div>");
		
		return html.toString();
	}
	
	/**
	 * Writes one label/value row per entry, with a colon after each key. Rows follow the map's own
	 * key iteration order, because copying the keys into a list keeps that order.
	 */
	public static String listTable(Map<String, String> data) {
		StringBuffer html = new StringBuffer();
		
		html.append("<table class=\"labelValue\">");
		List<String> keyList = new ArrayList<String>(data.keySet());
		
		for (String key : keyList) {
			String value = data.get(key);
			
			html.append("<tr><td class=\"label\">");
			html.append(key);
			html.append(":</td><td class=\"value\">");
			html.append(value);
			html.append("</td></tr>");
		}
		
		html.append("</table>");
		
		return html.toString();
	}
	
	/**
	 * Pairs values and paths by index, so paths needs at least values.size() entries or List.get
	 * throws IndexOutOfBoundsException; any extra paths are ignored.
	 */
	public static String barChart(List<ChartValue> values, List<String> paths) {
		StringBuffer html = new StringBuffer();
		
		html.append("<table>");
		
		for (int i = 0; i < values.size(); i++) {
			html.append("<tr><td>");
			html.append(values.get(i).description);
			html.append("</td><td>");
			html.append("<img src=\"");
			html.append(paths.get(i));
			html.append("\" alt=\"\" ></td></tr>");
		}
		
		html.append("</table>");
		
		return html.toString();
	}
	
	/**
	 * Writes one row per key, using the image at paths.get(i) for the i-th key in the map's
	 * iteration order, plus an image map with one rectangle per ChartValue laid out left to right.
	 */
	public static String stackedBarChart(Map<String, List<ChartValue>> data, List<String> paths, int fullWidth, int height) {
		StringBuffer html = new StringBuffer();
		int i = 0;
		
		html.append("<table>");
		List<String> keyList = new ArrayList<String>(data.keySet());
		
		for (String key : keyList) {
			List<ChartValue> values = data.get(key);
			// A key of "Core 0" at position 2 gives "Core_0_map_2"; the index keeps names distinct
			// even when two keys differ only by spaces versus underscores.
			String mapName = String.format("%s_map_%d", key.replaceAll(" ", "_"), i);
			
			html.append("<tr><td>");
			html.append(key);
			html.append("</td><td>");
			html.append("<img src=\"");
			html.append(paths.get(i));
			html.append(String.format("\" usemap=\"#%s\" alt=\"\">", mapName));
			
			int x = 0;
			StringBuffer imageMap = new StringBuffer();
			imageMap.append(String.format("<map name=\"%s\">", mapName));
			
			for (ChartValue v : values) {
				// The width is truncated to whole pixels. If a value is a fraction of the whole,
				// 0.25 with fullWidth 400 gives 100. Truncation can leave the summed widths short
				// of fullWidth.
				int width = (int)(v.value * fullWidth); 

				// Each area spans from the running x to x + width across the full height; the
				// description serves as both alt text and hover title.
				imageMap.append(String.format("<area shape=\"rect\" coords=\"%d,0,%d,%d\" alt=\"%s\" title=\"%s\" >", x, x + width, height, v.description, v.description));				
				x += width;
			}
			
			imageMap.append("</map>");
			
			html.append(imageMap.toString());
			html.append("</td></tr>");
			
			i++;
		}
		
		html.append("</table>");
		
		return html.toString();
	}
}
