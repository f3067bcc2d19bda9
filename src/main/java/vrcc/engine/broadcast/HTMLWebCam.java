/*
 * Holds the viewer page as one HTML constant that each broadcaster fills in by replacing every
 * PATH_MARKER with its path, so the page shows /<path>.jpg from the server root. After the visible
 * image first loads, the script prefetches the next frame into an offscreen Image, adding the
 * current time as a query so the browser does not serve a cached copy. When that frame loads or
 * fails, it waits vfrDelay ms, shows the prefetched frame and requests another, which keeps the
 * loop going. The selects change vfrDelay and the displayed size.
 */
package vrcc.engine.broadcast;

public class HTMLWebCam {
	/**
	 * String.replace swaps all three PATH_MARKER occurrences. InitialImage clears the img onload
	 * so later src swaps do not start a second loop. SetResolution reads sx and sy at the same
	 * index, so index 2 gives 240 wide by 320 high, and index 4 sets auto for the original size.
	 */
	public static final String html = ""+
			"<html>\r\n"+
			"<body style=\"text-align:center\">\r\n"+
			"<script type=\"text/javascript\" language=\"JavaScript\">\r\n"+
			"\r\n"+
			"\tnewImage = new Image(); \r\n"+
			"\tvfrDelay = 100;\r\n"+
			"\r\n"+
			"\tfunction ImageLoaded() {\r\n"+
			"\t\t\r\n"+
			"\t\twindow.setTimeout(\"LoadNewImage()\", vfrDelay);\r\n"+
			"\t}\r\n"+
			"\t\r\n"+
			"\tfunction LoadNewImage() { \r\n"+
			"\t\t\r\n"+
			"\t\tvar unique = new Date();\r\n"+
			"\t\tdocument.images.webcam.src = newImage.src;\r\n"+
			"\t\tnewImage.src = \"/PATH_MARKER.jpg?time=\" + unique.getTime();\r\n"+
			"\t} \r\n"+
			"\t\r\n"+
			"\tfunction InitialImage() { \r\n"+
			"\r\n"+
			"\t\tvar unique = new Date();\r\n"+
			"\t\tnewImage.onload = ImageLoaded; \r\n"+
			"\t\tnewImage.onerror = ImageLoaded;\r\n"+
			"\t\tnewImage.src = \"/PATH_MARKER.jpg?time=\" + unique.getTime();\r\n"+
			"\t\tdocument.images.webcam.onload=\"\";\r\n"+
			"\t}\r\n"+
			"\t\r\n"+
			"\tfunction SetResolution() {\r\n"+
			"\t\t\r\n"+
			"\t\tvar sx = [\"160\", \"320\", \"240\", \"640\", \"auto\"];\r\n"+
			"\t\tvar sy = [\"128\", \"240\", \"320\", \"480\", \"auto\"];  \r\n"+
			"\t\t\r\n"+
			"\t\tdocument.images.webcam.style.width = sx[document.ctrl.resol.selectedIndex];\r\n"+
			"\t\tdocument.images.webcam.style.height = sy[document.ctrl.resol.selectedIndex];\r\n"+
			"\t}\r\n"+
			"\t\r\n"+
			"</script> \r\n"+
			"<div style=\"border : 5px solid #E6E5E5; background-color: #f0fff0;width:660px; margin:15 auto; text-align:center\">\r\n"+
			"<br/><a href=\"http://webcam.example\" target=\"about:blank\">V.R.C.C. WebCam</a><br/><br/>\r\n"+
			"<img style=\"border:2px solid #E6E5E5\" src=\"/PATH_MARKER.jpg\" name=\"webcam\" onload=\"InitialImage()\" width=\"320\" height=\"240\">\r\n"+
			"<br/><br/>\r\n"+
			"<form name=\"ctrl\">\r\n"+
			"<span style=\"border:2px solid #E6E5E5\">&nbsp;frame delay\r\n"+
			"<select name=\"frDelay\" onchange=\"vfrDelay = document.ctrl.frDelay.options[document.ctrl.frDelay.selectedIndex].value\" > \r\n"+
			"<option value=\"0\">0</option>\r\n"+
			"<option value=\"50\">50</option>\r\n"+
			"<option value=\"100\" selected=\"selected\">100</option>\r\n"+
			"<option value=\"250\">250</option>\r\n"+
			"<option value=\"500\">500</option>\r\n"+
			"<option value=\"1000\">1000</option>\r\n"+
			"</select> ms </span>\r\n"+
			"<span style=\"border:2px solid #E6E5E5\">&nbsp;resolution\r\n"+
			"<select name=\"resol\" onchange=\"SetResolution()\">\r\n"+
			"<option value=\"0\">160x128</option>\r\n"+
			"<option value=\"1\" selected=\"selected\">320x240</option>\r\n"+
			"<option value=\"2\">240x320</option>\r\n"+
			"<option value=\"3\">640x480</option>\r\n"+
			"<option value=\"4\">original</option>\r\n"+
			"</select>&nbsp;\r\n"+
			"</span>\r\n"+
			"</form>\r\n"+
			"</div>\r\n"+
			"</body>\r\n"+
			"</html>";
		
}
