package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.interfaces.Model;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Action portant sur un ou plusieurs objets
 */
public class Action implements Model, Serializable {
	/**
	 * Ce que l'on peut faire avec une action
	 */
	public enum TYPE {
		/**
		 * Ajout d'un objet
		 */
		ADD,
		/**
		 * Mise à jour d'un objet
		 */
		MODIFY,
		/**
		 * Suppression d'un objet
		 */
		REMOVE,
		/**
		 * Annulation d'un objet
		 */
		CANCEL
	}
	
	/**
	 * Champs pour le moteur
	 */
	public enum FIELD { // Action ne check pas les Fields
	}

	private static final long serialVersionUID = -2304278654735508781L;

	/**
	 * Utilisateur ayant actionné
	 */
	private String actorId;
	/**
	 * La date de l'action
	 */
	private Long timestamp;
	/**
	 * L'identifiant de création
	 */
	private Long id;
	/**
	 * Les classes associés
	 */
	private List<JCLASS> classes;
	/**
	 * Les champs associés
	 */
	private List<String> fields;
	/**
	 * Identifiants des objets associés
	 */
	private List<String> ids;
	/**
	 * L'action
	 */
	private TYPE type;
	/**
	 * La description globale des objets associés
	 */
	private String description;
	/**
	 * la serialisation de la liste d'objet associé
	 */
	private Serializable objects;

	/**
	 * Constructeur vide
	 */
	protected Action() {

	}

	/**
	 * Constructeur d'une action
	 *
	 * @param actorId l'auteur
	 * @param type le type d'action
	 * @param object l'objet
	 * @param javaClass la classe de l'objet
	 * @param field le champs (en String)
	 * @param id l'identifiant de l'objet
	 */
	public Action(String actorId, TYPE type, Object object, Class<?> javaClass, Enum<?> field, String id) {
		// The author is assigned after delegating, so this constructor differs from the next one
		// only by actorId.
		this(type, object, javaClass, field, id);
		this.actorId = actorId;
	}

	/**
	 * Constructeur d'une action sans
	 * l'auteur
	 *
	 * Cf Constructeur d'action (avec auteur)
	 */
	public Action(TYPE type, Object object, Class<?> javaClass, Enum<?> field, String id) {
		// Sets up three parallel lists (classes, fields, ids) and records the first entry through
		// add(). The object must be Serializable or null, or the cast throws ClassCastException.
		this.type = type;
		this.objects = (Serializable) object;
		this.fields = new ArrayList<String>();
		this.classes = new ArrayList<JCLASS>();
		this.ids = new ArrayList<String>();

		this.add(javaClass, field, id);

		// The timestamp is taken when the action is built. setTimestamp can overwrite it later.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Constructeur d'une action (+description)
	 *
	 * Cf Constructeur d'action (sans description)
	 * @param description la description
	 */
	public Action(TYPE type, Object object, Class<?> javaClass, Enum<?> field, String id, String description) {
		this(type, object, javaClass, field, id);
		this.setDescription(description);
	}

	/**
	 * Retourne l'action
	 *
	 * @return un type
	 */
	public TYPE getType() {
		return this.type;
	}

	/**
	 * Settre de la date
	 *
	 * @param timestamp la date
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gatter de la date
	 *
	 * @return une date
	 */
	public Long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Retourne un object
	 *
	 * @return un objet
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject() {
		return (T) this.objects;
	}

	/**
	 * Settre de l'auteur
	 *
	 * @param actorId le nouvel auteur
	 */
	public void setActorId(String actorId) {
		this.actorId = actorId;
	}

	/**
	 * Retourne l'auteur
	 * @return l'auteur
	 */
	public String getActorId() {
		return this.actorId;
	}

	/**
	 * Ajoute un objet en particulier
	 *
	 * @param javaClass la classe
	 * @param field le champs
	 * @param fieldId l'identifiant du champs
	 */
	public void add(Class<?> javaClass, Enum<?> field, String fieldId) {
		// The three lists are appended together, so index n in classes, fields and ids always
		// describes the same entry. field must not be null.
		this.classes.add(JCLASS.valueOf(javaClass));
		this.fields.add(field.toString());
		this.ids.add(fieldId);
	}

	/**
	 * Retourne l'identifiant si existant
	 * (sinon on retourne null)
	 */
	@Override
	public String getId() {
		// This is the action's own numeric id, separate from the ids of the objects it touches.
		return this.id != null ? this.id.toString() : null;
	}

	/**
	 * Settre de l'identifiant
	 * @param id le nouvel identifiant
	 */
	@Override
	public void setId(String id) {
		// Throws NumberFormatException if id is null or not a decimal long.
		this.id = Long.valueOf(id);
	}

	/**
	 * Retourne la classe java relatif
	 * à un objet Class non hetergène
	 *
	 * @param n l'indice
	 * @return une classe
	 */
	public Class<?> getCLASS(int n) {
		// Returns null when n is past the end, so callers can probe indexes.
		return this.classes.size() > n ? this.classes.get(n).getJavaClass() : null;
	}

	/**
	 * Retourne l'enum relatif à l'objet
	 * non hétérogène Enum<?>
	 *
	 * @param n l'indice
	 * @return un enum
	 */
	public Enum<?> getField(int n) {
		Enum<?> field = null;
		if(this.fields.size() > n) {
			String fieldName = this.fields.get(n);

			// The stored name is turned back into an enum by the class at the same index, which
			// relies on the parallel lists.
			field = this.classes.get(n).fieldValueOf(fieldName);
		}

		return field;
	}

	/**
	 * Test l'existence du champs
	 * dans cette action
	 *
	 * @param field le champs à tester
	 * @return true si il existe
	 */
	public boolean containsField(Enum<?> field) {
		// Matches on the enum's text only, so same-named fields of different classes count as a
		// match.
		return this.fields.contains(field.toString());
	}

	/**
	 * To string
	 */
	@Override
	public String toString() {
		return this.type + "-" + this.classes + "-" + this.ids + "-" + this.fields + "-by:" + this.actorId + "-" + this.objects;
	}

	/**
	 * Same as toString but without the attached objects.
	 */
	public String toString2() {
		return this.type + "-" + this.classes + "-" + this.ids + "-" + this.fields + "-by:" + this.actorId;
	}

	/**
	 * Retourne le nombre
	 * d'éléments
	 *
	 * @return le nombre d'objet
	 */
	public int size() {
		// Counts entries. Since add() appends to all three lists, this equals the size of classes
		// and ids.
		return this.fields.size();
	}

	/**
	 * Retourn true si l'action possède
	 * cette classe
	 *
	 * @param cl la classe à tester
	 * @return true si existence
	 */
	public Boolean containClass(Class<?> cl) {
		return this.classes.contains(JCLASS.valueOf(cl));
	}

	/**
	 * Retourn l'identifiant relatif
	 * à la classe () passé
	 *
	 * (si présent)
	 *
	 * @param cl la clase à tester
	 * @return l'id si existant (si pas return null)
	 */
	public String getClassId(Class<?> cl) {
		// If a class occurs more than once, only the id of its first occurrence is returned.
		return this.classes.contains(JCLASS.valueOf(cl)) ? this.ids.get(this.classes.indexOf(JCLASS.valueOf(cl))) : null;
	}

	/**
	 * Retourne la liste des identifiants
	 * relatif à l'action
	 *
	 * @return la liste des identifiants
	 */
	@Override
	public List<String> getIds() {
		// Holds only the action's own id, never the object ids: an empty list before persistence,
		// otherwise one element.
		return this.getId() == null ? Arrays.asList(new String[0]) : Arrays.asList(new String[]{this.getId()});
	}

	/**
	 * Retourn l'identifiant relatif
	 * à l'indice de classe choisi
	 *
	 * @param n l'indice
	 * @return l'identifiant
	 */
	public String getId(int n) {
		return (n < this.ids.size()) ? this.ids.get(n) : null;
	}

	/**
	 * Met à jours par classe
	 *
	 * @param cl la classe à tester
	 * @param id l'identifant
	 */
	public void setClassId(Class<?> cl, String id) {
		// Updates only the first entry for this class. Does nothing when the class is absent.
		if(this.classes.contains(JCLASS.valueOf(cl))) {
			int i = this.classes.indexOf(JCLASS.valueOf(cl));
			this.ids.set(i, id);
		}
	}

	@Override
	public boolean isUpdated() {
		// Only the no-argument constructor leaves classes null, so this is false only for an empty
		// action that has not been filled in.
		return this.classes != null;
	}

	@Override
	public void copy(Model model) {
		Action action = (Action) model;
		this.actorId = action.actorId;

		// The lists are copied so that add() on the copy leaves the source unchanged. id and
		// description are not copied.
		this.classes = action.classes == null ? null : new ArrayList<JCLASS>(action.classes);
		this.fields = action.fields == null ? null : new ArrayList<String>(action.fields);
		this.ids = action.ids != null ? new ArrayList<String>(action.ids) : null;

		// A List payload is copied as a shallow list. Any other payload is shared with the source.
		if(action.objects instanceof List) {
			this.objects = new ArrayList((List) action.objects);
		} else {
			this.objects = action.objects;
		}
		this.timestamp = action.timestamp;
		this.type = action.type;
	}

	@Override
	public Action clone() {
		// Built through copy(), so the clone has no id or description.
		Action action = new Action();
		action.copy(this);

		return action;
	}

	@Override
	public boolean isPersisted() {
		return this.id != null;
	}

	public void setObject(Object result) {
		this.objects = (Serializable) result;
	}

	@Override
	public <T> T getField(Enum<?> attribute) {
		System.out.println("Action unmapped field : " + attribute);
		return null;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public String getFullAppId() {
		// Requires id to be set, since it is dereferenced directly.
		return ToolString.getFullAppId(APP.QUARERA,id.toString());
	}
}
