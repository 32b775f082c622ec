package com.quarera.common;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.quarera.common.datamodel.Action;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.interfaces.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Criteria} is a generic POJO that serves as a query to the datastore.<br>
 * It contains a map of fields/values that need to be compared with an entity retrieved from the datastore.
 * 
 */
public class Criteria implements Serializable {

	private static final long serialVersionUID = 8181607422704309080L;

	public enum OPERATOR {
		/** Equal. */
		EQUAL,
		/** Not equal. */
		NOT_EQUAL,
		/** Contains. */
		CONTAIN,
		/** Contains All. */
		CONTAIN_ALL,
		/** Contains Some. */
		CONTAIN_SOME,
		/** Less. */
		LESS,
		/** Greater. */
		GREATER,
		/** In. The field needs to be equal to one of the values of the collection. */
		IN,
		/** Between. The field needs to be between list.get(0) and list.get(1). */
		BETWEEN;
	}
	
	/**
	 * Id of the criteria.
	 */
	private String id = null;

	/**
	 * Version of the Criteria.
	 */	
	private int version = 0;
	
	/**
	 * If the Criteria is persistable.
	 */
	private boolean persistable = true;

	/**
	 * How many items requested.
	 */
	private int perPage = 100;

	/**
	 * If pagination, the current page of results.
	 */
	private int page = 0;
	
	/**
	 * If the service need to update the cache of the query.
	 */
	private boolean refresh = false;
	
	/**
	 * The actual fields of an object contained in the Criteria.
	 */
	private Map<Enum<?>, Serializable> fields = new HashMap<Enum<?>, Serializable>();

	/**
	 * The fields' comparators of the Criteria.
	 */
	private Map<Enum<?>, OPERATOR> operators = new HashMap<Enum<?>, OPERATOR>();
	
	/**
	 * The BOM class of the Object to query.
	 */
	private JCLASS objectClass;

	/**
	 * The datastore cursor (to the last object retrieved)
	 */
	private String cursor;
	
	/**
	 * Fetch type.
	 */
	private String queryType ;

	/**
	 * Empty constructor ; generates a random id.
	 */
	private Criteria() {
		// Every Criteria built through this constructor gets a random 10-character id.
		if (id == null)
			id = UUID.uuid(10);
	}

	/**
	 * Construcor by id
	 */
	private Criteria(String id) {
		// Used by clone, so a copy keeps the source's id.
		this.id = id;
	}

	/**
	 * Default method to call instantiate a {@link Criteria} object.
	 * 
	 * @param objectClass
	 *            reference to an Object class
	 */
	public Criteria(Class<?> objectClass) {
		this();
		this.objectClass = JCLASS.valueOf(objectClass);
	}

	/**
	 * Add a couple of field/value to the {@link Criteria} with the default operator OPERATOR.EQUAL.
	 * 
	 * @param key
	 *            of the value
	 * @param value
	 *            of the value used in the comparison
	 */
	public <T> void put(Enum<?> key, T value) {
		put(key, OPERATOR.EQUAL, value);
	}

	/**
	 * Add a couple of field/value to the {@link Criteria} with the specified operator.
	 * 
	 * @param key
	 *            of the value
	 * @param operator
	 *            between the value stored and the one to compare with
	 * @param value
	 *            of the value used in the comparison
	 */
	@SuppressWarnings("unchecked")
	public <T> void put(Enum<?> key, OPERATOR operator, T value) {
		// A value that is not Serializable fails here with ClassCastException. Putting an existing
		// key replaces both its value and its operator.
		fields.put(key, (Serializable) value);
		operators.put(key, operator);
	}

	/**
	 * Get a value type bound to a key of the Criteria.
	 * 
	 * @param <T>
	 *            the type of field of the object to be returned
	 * @param key
	 *            of the value to be retrieved
	 * @return the value that corresponds to the key of type <T>
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Enum<?> key) {
		// The cast is unchecked, so a wrong T fails only where the caller uses the result.
		return (T) fields.get(key);
	}

	/**
	 * Get the operator bound to the value of the key of the Criteria
	 * 
	 * @param key
	 *            of the value associated with the operator searched
	 * @return the operator associated with the value corresponding to the key
	 */
	public OPERATOR getOperator(Enum<?> key) {
		return operators.get(key);
	}	
	
	/**
	 * Get the list of fields in the {@link Criteria}.
	 * 
	 * @return the list of fields of the Object
	 */
	public Set<Enum<?>> getFields() {
		// This is a read-only view, so fields put later still show through it.
		return Collections.unmodifiableSet(fields.keySet());
	}

	/**
	 * Tests if the object of the action is actually matching the criteria
	 * 
	 * @param action
	 *            whose object is to be tested
	 * @return True if it passes, False otherwise
	 */
	public boolean isValid(Action action) {
		// The object's class must be exactly the criteria's class, so a subclass never matches. A
		// null object gives false.
		return action.getObject() != null && action.getObject().getClass() == objectClass.getJavaClass() ? isValid((Model) action.getObject()) : false;
	}

	/**
	 * Tests if the entity passed is actually matching the criteria
	 * 
	 * @param object
	 *            to be tested
	 * @return True if it passes, False otherwise
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> boolean isValid(Model object) {
		// Every field must pass. A Criteria with no fields accepts any object.
		for (Enum<?> key : fields.keySet()) {
			T fieldValue = (T) object.getField(key);
			Serializable value = fields.get(key);
			OPERATOR operator = operators.get(key);

			// Check equal
			if (operator == OPERATOR.EQUAL) {
				// Two nulls count as equal.
				if (fieldValue == value || (value != null && value.equals(fieldValue)))
					continue;
				else
					return false;
				// Check not equal
			} else if (operator == OPERATOR.NOT_EQUAL) {
				// A null criteria value makes NOT_EQUAL always fail.
				if (fieldValue != value && value != null && !value.equals(fieldValue))
					continue;
				else
					return false;
				// Check contains
			} else if (operator == OPERATOR.CONTAIN) {
				// The object's field must be a collection holding the criteria value. A null field
				// fails.
				Collection c = (Collection) fieldValue;
				if (c != null && c.contains(value))
					continue;
				else
					return false;
				// Check contains all
			} else if (operator == OPERATOR.CONTAIN_ALL) {
				Collection c = (Collection) fieldValue;
				if (c != null && c.containsAll((Collection) value))
					continue;
				else
					return false;
				// Check contains some
			} else if (operator == OPERATOR.CONTAIN_SOME) {
				// The field's collection is copied so that retainAll leaves the object untouched.
				// It passes on any common element: [a,b] against [b,c] keeps [b].
				Collection c = fieldValue == null ? new ArrayList() : new ArrayList((Collection) fieldValue);
				c.retainAll((Collection) value);
				if (c.size() > 0)
					continue;
				else
					return false;
				// Check IN
			} else if (operator == OPERATOR.IN) {
				Collection c = (Collection) value;
				// An empty collection accepts any field value.
				if (c.isEmpty() || c.contains(fieldValue))
					continue;
				else
					return false;
				// Check compare
			} else if (operator == OPERATOR.LESS || operator == OPERATOR.GREATER) {

				// A criteria value that is not Comparable, or a null field, is skipped and counts
				// as passing.
				if (!(value instanceof Comparable)) {
					System.out.println("Criteria : critFieldValue not comparable " + value);
					continue;
				}

				if (fieldValue == null) {
					System.out.println("Criteria : could not compare null value " + object.getClass().getName() + "." + key + " " + operator + " " + object);
					continue;
				}

				// compareTo is called on the criteria value, so bounds are strict. With GREATER 5,
				// a field of 5 fails and 6 passes.
				if (operator == OPERATOR.GREATER && ((Comparable) value).compareTo(fieldValue) >= 0)
					return false;
				else if (operator == OPERATOR.LESS && ((Comparable) value).compareTo(fieldValue) <= 0)
					return false;
				// Check between
			} else if (operator == OPERATOR.BETWEEN) {
				// The list holds the lower and upper bounds, both exclusive. With [1,10], the
				// integers 2 to 9 pass.
				List l = (List)value;
				if (!(l.get(0) instanceof Comparable)) {
					continue;
				}

				if (fieldValue == null) {
					System.out.println("Criteria : could not compare null value " + object.getClass().getName() + "." + key + " " + operator + " " + object);
					continue;
				}

				if (((Comparable) l.get(0)).compareTo(fieldValue) >= 0)
					return false;
				else if (((Comparable) l.get(1)).compareTo(fieldValue) <= 0)
					return false;
			}else{
				// An unknown operator is only logged, and the field counts as passing.
				System.out.println("Criteria : unmapped operator " + operator);
			}
		}

		return true;
	}

	/**
	 * Check if two {@link Criteria} are the same
	 * 
	 * @param o
	 *            the Criteria to compare
	 * @return true if all fields and operators are the same, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Criteria))
			return false;

		Criteria crit = (Criteria) o;
		
		if(objectClass != crit.objectClass)
			return false;
		
		// The same instance is equal at once; any other is compared by its fields, as hashCode is.
		if(this == crit)
			return true;
		
		if (crit.fields.size() != fields.size())
			return false;

		// The sizes already match, so walking crit's keys covers both maps.
		for (Enum<?> key : crit.fields.keySet()) {
			if (!Objects.equal(crit.fields.get(key), fields.get(key)) || !crit.operators.get(key).equals(operators.get(key)))
				return false;
		}
		return true;
	}

	/**
	 * Returns the hashcode of the Criteria object.
	 * 
	 * @return the object's hashcode
	 */
	@Override
	public int hashCode() {
		// The hash is a sum, so HashMap iteration order cannot change it.
		int hash = 0;
		if (objectClass != null) {
			hash += objectClass.hashCode();
		}
		for (Enum<?> key : fields.keySet()) {
			Serializable value = fields.get(key);
			hash = key.hashCode() + (value != null ? value.hashCode() : 0) + operators.get(key).hashCode() + hash;
		}
		
		// This only happens when the sum is 0, for example with no objectClass and no fields.
		if(hash == 0){
			return hash + getId().hashCode();
		}
		
		return hash;
	}
	
	@Override
	public Object clone(){
		// Only the id, class, fields and operators are copied. Paging, refresh, cursor, queryType,
		// version and persistable keep their defaults. Values are shared by reference.
		Criteria crit = new Criteria(getId());
		crit.objectClass = objectClass;
		for (Enum<?> key : fields.keySet()) {
			crit.put(key, operators.get(key), fields.get(key));
		}
		return crit;
	}

	/**
	 * Returns the full list of the Criteria's keys as a simple string. Only for debug purposes.
	 * 
	 * @return the string of the agregation of the keys of the criteria
	 */
	public String toStringKeys() {
		List<String> vals = new ArrayList<String>();
		for (Enum<?> key : fields.keySet()) {
			vals.add(key.getClass().getName() + "." + key + " " + operators.get(key) + " " + fields.get(key));
		}
		// Sorting makes the output independent of HashMap order. toString does not sort.
		Collections.sort(vals);
		return objectClass + " : " + Joiner.on(", ").join(vals);
	}

	
	/**
	 * Returns the full list of the Criteria's fields/values as a simple string. Only for debug purposes.
	 * 
	 * @return the string of the aggregation of the fields and values
	 */
	@Override
	public String toString() {
		List<String> vals = new ArrayList<String>();
		for (Enum<?> key : fields.keySet()) {
			vals.add(key + " " + operators.get(key) + " " + fields.get(key));
		}
		return objectClass + " : refresh:" + refresh + " : " + Joiner.on(", ").join(vals);
	}

	public String getId() {
		return id;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public int getPerPage() {
		return perPage;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
	
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	
	public boolean isRefresh() {
		return refresh;
	}

	/**
	 * Get the class of the object to be queried
	 * 
	 * @return the Java class object
	 */
	public Class<?> getObjectClass() {
		return objectClass.getJavaClass();
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public String getCursor() {
		return cursor;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getQueryType() {
		return queryType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isPersistable() {
		return persistable;
	}

	public void setPersistable(boolean persistable) {
		this.persistable = persistable;
	}
}
