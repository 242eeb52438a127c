// Stand-in for Vuforia's DataSet, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import android.app.Activity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSet {
	/** Null until a load succeeds. */
	volatile List<ImageTarget> targets;
	/** Guarded by the ObjectTracker. */
	boolean destroyed;

	/**
	 * Reads path from the app's assets (storageType ignored): each {@code <ImageTarget name="N"
	 * size="W H"/>} is a target. False for a missing or malformed file or one without targets.
	 */
	public boolean load(String path, int storageType) {
		Activity activity = Vuforia.activity;
		if (activity == null) return false;
		List<ImageTarget> found = new ArrayList<>();
		try (InputStream in = activity.getAssets().open(path)) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("ImageTarget");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				String name = element.getAttribute("name");
				String[] size = element.getAttribute("size").trim().split("\\s+");
				if (name.isEmpty() || size.length != 2) return false;
				found.add(new ImageTarget(name, Float.parseFloat(size[0]), Float.parseFloat(size[1])));
			}
		} catch (Exception e) {
			return false;
		}
		if (found.isEmpty()) return false;
		targets = found;
		return true;
	}
}
