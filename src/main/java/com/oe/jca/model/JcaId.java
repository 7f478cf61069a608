package com.oe.jca.model;

import com.oe.common.framework.IO;
import com.oe.jca.bundles.JcaRes;

import java.util.MissingResourceException;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.transform.Transform;

/**
 * Class that links to the basic resources for that key that is used on the Jca decision tree. It should always echo what
 * is in the resource bundle.
 *
 */
public class JcaId {

	/**
	 * The five roots of the decision tree. Each path is one letter, so isRoot is true for them.
	 */
	public static JcaId A = JcaId.byPath("A");
	public static JcaId B = JcaId.byPath("B");
	public static JcaId C = JcaId.byPath("C");
	public static JcaId D = JcaId.byPath("D");
	public static JcaId E = JcaId.byPath("E");

	/**
	 * The path of this object in the decision tree.
	 * <p>For instance, jcaid.A is the id and the path is "A".
	 * </p>*/
	private String path;

	public JcaId() {
		// Every construction registers the transform, including the static roots built when the
		// class loads.
		IO.registerTransform(getClass(), new JcaIDTransform()); // for deserialization
	}

	private JcaId(String path) {
		IO.registerTransform(getClass(), new JcaIDTransform());  // for deserialization
		this.path = path;
	}

	public JcaId(JcaId src) {
		this(src.getPath());
	}

	/**
	 * Get the simulated id based on the path contained in the bundle.
	 *
	 * @return the id.
	 */
	public String getId() {
		// Example: path "ANY" gives "jcaid.ANY".
		return "jcaid." + path;
	}

	@Attribute(name = "key")
	public String getPath() {
		return path;
	}

	@Attribute(name = "key")
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Get the text for this object.
	 *
	 * @param suffix
	 *          an optional suffix when the resource is a collection and not a single object. When the value is not
	 *          empty a . is added before it (hence the suffix must not have it).
	 *
	 * @return a non null String.
	 */
	public String getText(String suffix) {
		try {
			// suffix must not be null. Example: path "A" with suffix "colors" looks up
			// "jcaid.A.colors". A missing key yields "" instead of an exception.
			return JcaRes.get(getId() + (suffix.isEmpty() ? "" : ("." + suffix)));
		}
		catch (MissingResourceException ex) {
			return "";
		}
	}

	/**
	 * Get the text for this object.
	 *
	 * @return a non null String.
	 */
	public String getText() {
		try {
			return getText("");
		}
		catch (MissingResourceException ex) {
			return "";
		}
	}

	/**
	 * Get the colors that apply to this node.
	 *
	 * @return the comma separated colors of the resource, split apart.
	 */
	public String[] getColors() {
		// The parts are not trimmed. A missing colors entry gives "", which splits into a
		// one-element array holding "".
		return getText("colors").split(",");
	}

	/**
	 * Am I asking a question because my path is not a terminal?
	 *
	 * @return true when my path has no terminal type.
	 */
	public boolean isQuestion() {
		// Any path not listed in TerminalType counts as a question, including a path that is not
		// in the tree at all.
		return TerminalType.get(path) == TerminalType.NONE;
	}

	/**
	 * Build a JcaID from a path.
	 *
	 * @param key
	 *          - the path to the object.
	 *
	 * @return a path object.
	 */
	public static JcaId byPath(String key) {
		return new JcaId(key);
	}

	/**
	 * Flag to determine if this is a Root node.
	 * @return true when this is the root node.
	 */
	public boolean isRoot() {
		// path must not be null.
		return path.length() == 1;
	}

	/**
	 * Compute the previous node given the path of the current node. Thus if we are at path "ANYY" then the one previous is "ANY"
	 * etc.
	 *
	 * @return an incomplete object (shell) with the correct path for the parent.
	 */
	public JcaId getPrev() {
		// For a root this yields an id with an empty path. An empty path throws
		// StringIndexOutOfBoundsException.
		return JcaId.byPath(getPath().substring(0, getPath().length() - 1));
	}

	/**
	 * Compute the answer one got to get the path of this object. If this object is not a child of "path" then return "".
	 *
	 * @param path
	 *          the parent object.
	 *
	 * @return A String consisting of the answer ("N" or "Y") or "" if no answer is possible
	 */
	public String getAnswerTo(JcaId path) {
		// Returns the first answer after the given prefix, not the last one. Example: "ANYY"
		// against "AN" gives "Y", against "ANY" gives "Y", and against "B" gives "".
		if (!getPath().startsWith(path.getPath())) {
			return "";
		}
		else {
			// The same path is not a child of itself, so there is no answer.
			if (getPath().equalsIgnoreCase(path.getPath())) { return ""; }
			return getPath().substring(path.getPath().length(), path.getPath().length() + 1);
		}
	}

	/**
	 * This id behaves like a value so use it's internal path value to do the comparison.
	 *
	 * @param o
	 *          - second id to compare with this
	 *
	 * @return true when the object's {@code path} values are the same.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		final JcaId jcaId = (JcaId) o;

		// Identity is the path alone and is null-safe, so ids built separately for the same path
		// are interchangeable as map keys.
		return path != null ? path.equals(jcaId.path) : jcaId.path == null;
	}

	/**
	 * This id behaves like a value so just use the hash of the {@code path}.
	 *
	 * @return hash | derived from the path.
	 */
	@Override
	public int hashCode() {
		return path != null ? path.hashCode() : 0;
	}



	/**
	 * Serialises an id as its bare path string and rebuilds it through byPath on read.
	 */
	public static class JcaIDTransform implements Transform<JcaId> {

		@Override
		public JcaId read(String value) throws Exception {
			return JcaId.byPath(value);
		}

		@Override
		public String write(JcaId value) throws Exception {
			return value.getPath();
		}
	}
}
