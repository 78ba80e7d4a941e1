/*
 * A plain mutable data holder for one gallery record: top-level fields for update time, resource
 * type, post place, a simulcast flag and an id, plus a list of element summaries, metadata,
 * key/value pairs and a platform holder. Every nested type is a non-static inner class, so each
 * nested instance is tied to an enclosing NormalGalleryData and is created through one. Setters
 * store the given object or list reference directly, and getters return that same reference.
 * Nothing is validated, so each field stays null, zero or false until it is set.
 */
package com.telledex.miscservice.daemon;

import java.util.List;

public class NormalGalleryData implements Cloneable {
	
	/**
	 * Per-element summaries, each carrying its own update time, entity id, order and key/value
	 * list.
	 */
	private List<Elements_summary> elements_summary;
	
	public void setElements_summary(List<Elements_summary> elements_summary) {
		this.elements_summary = elements_summary;
	}
	
	public List<Elements_summary> getElements_summary() {
		return this.elements_summary;
	}

	/**
	 * last update time
	 */
	private long last_update_time;

	public void setLast_update_time(long last_update_time) {
		this.last_update_time = last_update_time;
	}

	public long getLast_update_time() {
		return this.last_update_time;
	}

	/**
	 * meta data
	 */
	private Metadata metadata;

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public Metadata getMetadata() {
		return this.metadata;
	}

	/**
	 * resource type
	 */
	private String resource_type;

	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}

	public String getResource_type() {
		return this.resource_type;
	}

	/**
	 * post place
	 */
	private String post_place;

	public void setPost_place(String post_place) {
		this.post_place = post_place;
	}

	public String getPost_place() {
		return this.post_place;
	}

	/**
	 * is simulcast?
	 */
	private boolean is_simulcast;

	public void setIs_simulcast(boolean is_simulcast) {
		this.is_simulcast = is_simulcast;
	}

	public boolean getIs_simulcast() {
		return this.is_simulcast;
	}

	/**
	 * id
	 */
	private long id;

	/**
	 * The int argument is widened into the long id field.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * Groups the record's description, title and entity id. Both nested objects are themselves
	 * inner instances and stay null until set.
	 */
	class Metadata {
		private Description description;
		private long entity_id;
		private Title title;

		public void setDescription(Description description) {
			this.description = description;
		}

		public Description getDescription() {
			return this.description;
		}

		public void setEntity_id(long entity_id) {
			this.entity_id = entity_id;
		}

		public long getEntity_id() {
			return this.entity_id;
		}

		public void setTitle(Title title) {
			this.title = title;
		}

		public Title getTitle() {
			return this.title;
		}
	}

	class Key_value_pair {
		private String name;
		private String value;

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * One summary entry: an update time, an entity id, an order value and its own list of
	 * key/value pairs.
	 */
	class Elements_summary {

		private long update_time;

		public void setUpdate_time(long update_time) {
			this.update_time = update_time;
		}

		public long getUpdate_time() {
			return this.update_time;
		}

		private List<Key_value_pair> key_value_pair;

		public void setKey_value_pair(List<Key_value_pair> key_value_pair) {
			this.key_value_pair = key_value_pair;
		}

		public List<Key_value_pair> getKey_value_pair() {
			return this.key_value_pair;
		}

		private long entity_id;

		public void setEntity_id(long entity_id) {
			this.entity_id = entity_id;
		}

		public long getEntity_id() {
			return this.entity_id;
		}

		private long order;

		public void setOrder(long order) {
			this.order = order;
		}

		public long getOrder() {
			return this.order;
		}
	}

	/**
	 * Holds the platform list. setString and getString store and return that list reference.
	 */
	class Base {
		private List<String> platform;

		public void setString(List<String> platform) {
			this.platform = platform;
		}

		public List<String> getString() {
			return this.platform;
		}

	}

	class Title {
		private String proper_title;

		public void setProper_title(String proper_title) {
			this.proper_title = proper_title;
		}

		public String getProper_title() {
			return this.proper_title;
		}

	}

	class Description {
		private String description;

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}
	}

	/**
	 * Record-level key/value pairs, kept apart from the lists held inside each element summary.
	 */
	private List<Key_value_pair> key_value_pair;

	public void setKey_value_pair(List<Key_value_pair> key_value_pair) {
		this.key_value_pair = key_value_pair;
	}

	public List<Key_value_pair> getKey_value_pair() {
		return this.key_value_pair;
	}

	private Base base;

	public void setBase(Base base) {
		this.base = base;
	}

	public Base getBase() {
		return this.base;
	}
}
