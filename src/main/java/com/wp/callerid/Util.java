/*
 * Turns every match of a regular expression in a TextView's text into a link that starts with the
 * given prefix.
 */
package com.wp.callerid;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

public class Util {
	public static void linkifyText(TextView textView, String regex, String link) {
		Pattern pattern = Pattern.compile(regex);
	    Linkify.addLinks(textView, pattern, link);
	}
}
