/*
 * Holds one breach record as JavaFX properties that views can bind to, and maps it to XML through
 * the Simple XML annotations on its getters and setters. Most of the state follows the chosen
 * path, a JcaId. A listener on path recomputes the finding texts, the behaviour strings and four
 * flags from that id, and a listener on start recomputes duty. setStart and setPath keep the path
 * beginning with the start's path, and setPath also records on per-key Annotations which branch
 * followed each step. deepCopy and equals cover the entered fields and flags but not the derived
 * finding and behaviour texts.
 */
package com.oe.jca.model;

import com.oe.jca.bundles.JcaRes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Data about the breach
 */
@Order(elements = {"id", "description", "harm", "encroached", "expectation", "start", "path", "annotations", "systemAction", "employeeAction", "finding", "modifyEmployeeShapingFactors", "acceptOrConsole", "remedialAction"})
public class BreachData {

    // finding, findingSym, behaviourType and behaviour are filled from path by the calc methods; a
    // value set through their setters lasts only until path next changes.
    private StringProperty finding = new SimpleStringProperty("");
    private StringProperty findingSym = new SimpleStringProperty("");
    private StringProperty behaviourType = new SimpleStringProperty("");
    private StringProperty behaviour = new SimpleStringProperty("");
    // Rebuilt from start by calcDuty; its getter and setter carry no XML annotation, so it is not
    // written out.
    private StringProperty duty = new SimpleStringProperty("");
    private IntegerProperty id = new SimpleIntegerProperty(0);
    private StringProperty name = new SimpleStringProperty("");
    private StringProperty description = new SimpleStringProperty("");
    private StringProperty harm = new SimpleStringProperty("");
    private StringProperty encroached = new SimpleStringProperty("");
    private StringProperty expectation = new SimpleStringProperty("");
    // start and path both begin at JcaId.A, so the constructor's first calc calls and duty lookup
    // run against a real id.
    private ObjectProperty<JcaId> start = new SimpleObjectProperty<>(JcaId.A);
    private ObjectProperty<JcaId> path = new SimpleObjectProperty<>(JcaId.A);
    // Holds one Annotations entry per key as long as entries are added through getOrCreate, which
    // reuses an entry it finds rather than adding a second.
    private ListProperty<Annotations> annotations = new SimpleListProperty<>(FXCollections.observableArrayList());
    private StringProperty systemAction = new SimpleStringProperty("");
    private StringProperty employeeAction = new SimpleStringProperty("");
    // These four flags are preset from the path's "employee", "system", "console" and "remedial"
    // texts, but they stay editable and are stored, unlike the derived texts above.
    private BooleanProperty modifyEmployeeShapingFactors = new SimpleBooleanProperty(false);
    private BooleanProperty modifySystemShapingFactors = new SimpleBooleanProperty(false);
    private BooleanProperty acceptOrConsole = new SimpleBooleanProperty(false);
    private BooleanProperty remedialAction = new SimpleBooleanProperty(false);

    public BreachData() {
        // The derived values are computed once here for the initial path, because the listener
        // below fires only on later changes.
        finding.set(calcFinding());
        findingSym.set(calcFindingSym());
        behaviourType.set(calcBehaviourType());
        modifyEmployeeShapingFactors.set(calcModifyEmployeeShapingFactors());
        modifySystemShapingFactors.set(calcModifySystemShapingFactors());
        acceptOrConsole.setValue(calcAcceptOrConsole());
        remedialAction.setValue(calcRemedialAction());
        behaviour.set(calcBehaviour());

        // A ChangeListener runs only when path's new value differs from the old one, so setting
        // the same JcaId again leaves edited flags and texts alone.
        path.addListener((ob, oldValue, newValue) -> {
            finding.set(calcFinding());
            findingSym.set(calcFindingSym());
            behaviourType.set(calcBehaviourType());
            modifyEmployeeShapingFactors.set(calcModifyEmployeeShapingFactors());
            modifySystemShapingFactors.set(calcModifySystemShapingFactors());
            acceptOrConsole.setValue(calcAcceptOrConsole());
            remedialAction.setValue(calcRemedialAction());
            behaviour.set(calcBehaviour());
        });

        // duty depends only on start, so it has its own listener, separate from the path one.
        duty.set(calcDuty());
        start.addListener((ob, oldValue, newValue) -> duty.set(calcDuty()));
    }


    @Element(required = false)
    public String getFinding() {
        return finding.get();
    }

    @Element(required = false)
    public void setFinding(String finding) {
        this.finding.set(finding);
    }

    @Element(required = false)
    public String getFindingSym() {
        return findingSym.get();
    }

    @Element(required = false)
    public void setFindingSym(String findingSym) {
        this.findingSym.set(findingSym);
    }

    @Element(required = false)
    public String getBehaviourType() {
        return behaviourType.get();
    }

    @Element(required = false)
    public void setBehaviourType(String behaviourType) {
        this.behaviourType.set(behaviourType);
    }

    public StringProperty behaviourProperty() {
        return behaviour;
    }

    public String getDuty() {
        return duty.get();
    }

    public void setDuty(String duty) {
        this.duty.set(duty);
    }

    @Element
    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

    @Element
    public void setId(int id) {
        this.id.set(id);
    }

    @Element(required = false)
    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    @Element(required = false)
    public void setName(String name) {
        this.name.set(name);
    }

    @Element(required = false)
    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    @Element(required = false)
    public void setDescription(String description) {
        this.description.set(description);
    }

    @Element(required = false)
    public String getHarm() {
        return harm.get();
    }

    public StringProperty harmProperty() {
        return harm;
    }

    @Element(required = false)
    public void setHarm(String harm) {
        this.harm.set(harm);
    }

    @Element(required = false)
    public String getEncroached() {
        return encroached.get();
    }

    public StringProperty encroachedProperty() {
        return encroached;
    }

    @Element(required = false)
    public void setEncroached(String encroached) {
        this.encroached.set(encroached);
    }

    @Element(required = false)
    public String getExpectation() {
        return expectation.get();
    }

    public StringProperty expectationProperty() {
        return expectation;
    }

    @Element(required = false)
    public void setExpectation(String expectation) {
        this.expectation.set(expectation);
    }

    @Element
    public JcaId getStart() {
        return start.get();
    }

    public ObjectProperty<JcaId> startProperty() {
        return start;
    }

    @Element
    public void setStart(JcaId start) {
        this.start.set(start);
        // The start is stored first, so checkPath tests the current path against the new start.
        // For example, with start "AB" and path "AC", the path becomes "AB".
        checkPath();
    }

    @Element(required = false)
    public JcaId getPath() {
        return path.get();
    }

    public ObjectProperty<JcaId> pathProperty() {
        return path;
    }

    // The path is stored first so that checkPath tests the new value. The loop then records the
    // branch taken after each prefix of the path kept, which is the start's path when checkPath
    // rejected the new one. For path "ABC", the annotation keyed "A" gets next "B" and the one keyed
    // "AB" gets next "C". A one-character path records nothing.
    @Element(required = false)
    public void setPath(JcaId path) {
        this.path.set(path);
        checkPath();
        path = getPath();
        char[] chars = path.getPath().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            Annotations anno = getOrCreate(JcaId.byPath(path.getPath().substring(0, i + 1)));
            anno.setNext(String.valueOf(chars[i + 1]));
        }
    }

    // An empty start path puts no limit on the path. Otherwise, a path that does not begin with
    // the start's path is replaced by the start's id. That call reenters setPath and checkPath,
    // and the recursion stops once the path begins with the start's path.
    private void checkPath() {
        if (!getStart().getPath().isEmpty() && !getPath().getPath().startsWith(getStart().getPath())) {
            setPath(JcaId.byPath(getStart().getPath()));
        }
    }

    // inline = true writes each entry as a sibling "annotations" element with no wrapping list
    // element.
    @ElementList(entry = "annotations", inline = true, required = false)
    public ObservableList<Annotations> getAnnotations() {
        return annotations.get();
    }

    public ListProperty<Annotations> annotationsProperty() {
        return annotations;
    }

    @ElementList(entry = "annotations", inline = true, required = false)
    public void setAnnotations(ObservableList<Annotations> annotations) {
        this.annotations.set(annotations);
    }

    @Element(required = false)
    public String getSystemAction() {
        return systemAction.get();
    }

    public StringProperty systemActionProperty() {
        return systemAction;
    }

    @Element(required = false)
    public void setSystemAction(String systemAction) {
        this.systemAction.set(systemAction);
    }

    @Element(required = false)
    public String getEmployeeAction() {
        return employeeAction.get();
    }

    public StringProperty employeeActionProperty() {
        return employeeAction;
    }

    @Element(required = false)
    public void setEmployeeAction(String employeeAction) {
        this.employeeAction.set(employeeAction);
    }

    @Element(required = false)
    public boolean getModifyEmployeeShapingFactors() {
        return modifyEmployeeShapingFactors.get();
    }

    public BooleanProperty modifyEmployeeShapingFactorsProperty() {
        return modifyEmployeeShapingFactors;
    }

    @Element(required = false)
    public void setModifyEmployeeShapingFactors(boolean modifyEmployeeShapingFactors) {
        this.modifyEmployeeShapingFactors.set(modifyEmployeeShapingFactors);
    }

    @Element(required = false)
    public boolean getModifySystemShapingFactors() {
        return modifySystemShapingFactors.get();
    }

    public BooleanProperty modifySystemShapingFactorsProperty() {
        return modifySystemShapingFactors;
    }

    @Element(required = false)
    public void setModifySystemShapingFactors(boolean modifySystemShapingFactors) {
        this.modifySystemShapingFactors.set(modifySystemShapingFactors);
    }

    @Element(required = false)
    public boolean isAcceptOrConsole() {
        return acceptOrConsole.get();
    }

    public BooleanProperty acceptOrConsoleProperty() {
        return acceptOrConsole;
    }

    @Element(required = false)
    public void setAcceptOrConsole(boolean acceptOrConsole) {
        this.acceptOrConsole.set(acceptOrConsole);
    }

    @Element(required = false)
    public boolean isRemedialAction() {
        return remedialAction.get();
    }

    public BooleanProperty remedialActionProperty() {
        return remedialAction;
    }

    @Element(required = false)
    public void setRemedialAction(boolean remedialAction) {
        this.remedialAction.set(remedialAction);
    }

    public StringProperty findingProperty() {
        return finding;
    }

    public StringProperty dutyProperty() {
        return duty;
    }

    // addNote, addTag and addAttachment each go through getOrCreate, so the first item added for a
    // key also creates that key's Annotations entry.
    public void addNote(JcaId key, AnnoNote note) {
        Annotations myAnnotations = getOrCreate(key);
        myAnnotations.getNotes().add(note);
    }


    public void addTag(JcaId key, Long tag) {
        Annotations myAnnotations = getOrCreate(key);

        myAnnotations.getTags().add(tag);
    }

    public void addAttachment(JcaId key, AnnoAttach attach) {
        Annotations myAnnotations = getOrCreate(key);
        myAnnotations.getAttachments().add(attach);
    }

    // A linear search compares keys with equals. On a miss, a new entry with that key is appended
    // to the observable list, which notifies its listeners.
    public Annotations getOrCreate(JcaId key) {
        for (Annotations annotation : annotations) {
            if (annotation.getKey().equals(key)) {
                return annotation;
            }
        }

        Annotations myAnnotations = new Annotations();
        myAnnotations.setKey(key);
        annotations.add(myAnnotations);

        return myAnnotations;
    }

    // Submission needs the path string to name a terminal: TerminalType.get must return a type
    // that is neither null nor NONE.
    public boolean canSubmit() {
        TerminalType tt = TerminalType.get(path.getValue().getPath());
        return tt != null && tt != TerminalType.NONE;
    }

    // A question id has no finding yet, so both finding texts fall back to the undetermined
    // resource string; otherwise they come from the id's default text and its "sym" text.
    private String calcFinding() {
        return path.get().isQuestion() ? JcaRes.get("jcaid.finding.undetermined") : path.get().getText();
    }

    private String calcFindingSym() {
        return path.get().isQuestion() ? JcaRes.get("jcaid.finding.undetermined") : path.get().getText("sym");
    }

    private String calcBehaviourType() {
        return path.get().isQuestion() ? "" : path.get().getText("out.sym");
    }


    // The " - " suffix is added only for non-question paths; a question path leaves behaviour
    // empty.
    private String calcBehaviour() {
        return path.get().isQuestion() ? "" : path.get().getText("out") + " - ";
    }

    // Each flag is true only when the id's text under its key is exactly "true"; any other text,
    // including "TRUE", gives false.
    private boolean calcRemedialAction() {
        return path.get().getText("remedial").equals("true");
    }

    private boolean calcAcceptOrConsole() {
        return path.get().getText("console").equals("true");
    }

    private boolean calcModifyEmployeeShapingFactors() {
        return path.get().getText("employee").equals("true");
    }

    private boolean calcModifySystemShapingFactors() {
        return path.get().getText("system").equals("true");
    }

    // Looks up a resource keyed by the start's path: a start path of "AB" gives the key
    // "breach.classification.AB.normal". An absent start value yields an empty string.
    private String calcDuty() {
        if (start == null || start.get() == null) {
            return "";
        }

        String key = "breach.classification." + start.get().getPath() + ".normal";
        return JcaRes.get(key);
    }


    // The copy starts from a fresh BreachData so its listeners are wired, and then setPersistent
    // copies the stored fields into it.
    public BreachData deepCopy() {
        BreachData copy = new BreachData();
        setPersistent(copy);
        return copy;
    }

    private void setPersistent(BreachData dest) {
        dest.setId(getId());
        dest.setName(getName());
        dest.setDescription(getDescription());
        dest.setHarm(getHarm());
        dest.setEncroached(getEncroached());
        dest.setExpectation(getExpectation());
        // start is copied before path so that checkPath tests the copied path against the copied
        // start rather than the copy's default A.
        dest.setStart(getStart());
        dest.setPath(getPath());

        // setPath above has already created or updated annotation entries in the copy for each
        // prefix. Clearing them before adding deep copies of the source's entries prevents
        // duplicate keys and keeps the source's notes, tags and attachments.
        dest.getAnnotations().clear();
        for (Annotations annotations : getAnnotations()) {
            dest.getAnnotations().add(annotations.deepCopy());
        }

        dest.setSystemAction(getSystemAction());
        dest.setEmployeeAction(getEmployeeAction());
        // The flags are copied after the path so the source's edited values replace those the
        // copy's path listener computed. The finding and behaviour texts are not copied and follow
        // the copy's path.
        dest.setAcceptOrConsole(isAcceptOrConsole());
        dest.setModifyEmployeeShapingFactors(getModifyEmployeeShapingFactors());
        dest.setModifySystemShapingFactors(getModifySystemShapingFactors());
        dest.setRemedialAction(isRemedialAction());
    }

    // Derived texts and duty are left out of the comparison. Annotations compare as lists, so
    // entry order matters.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        BreachData that = (BreachData) o;

        return new EqualsBuilder()
                .append(getId(), that.getId())
                .append(getName(), that.getName())
                .append(getDescription(), that.getDescription())
                .append(getHarm(), that.getHarm())
                .append(getEncroached(), that.getEncroached())
                .append(getExpectation(), that.getExpectation())
                .append(getStart(), that.getStart())
                .append(getPath(), that.getPath())
                .append(getAnnotations(), that.getAnnotations())
                .append(getSystemAction(), that.getSystemAction())
                .append(getEmployeeAction(), that.getEmployeeAction())
                .append(isAcceptOrConsole(), that.isAcceptOrConsole())
                .append(getModifySystemShapingFactors(), that.getModifySystemShapingFactors())
                .append(getModifyEmployeeShapingFactors(), that.getModifyEmployeeShapingFactors())
                .append(isRemedialAction(), that.isRemedialAction())
                .isEquals();
    }

    // Hashes a subset of the fields that equals compares, so equal objects still get equal hash
    // codes. The value changes whenever one of these fields changes.
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getId())
                .append(getName())
                .append(getDescription())
                .append(getHarm())
                .append(getStart())
                .append(getPath())
                .append(getAnnotations())
                .append(getSystemAction())
                .append(getEmployeeAction())
                .append(isAcceptOrConsole())
                .append(getModifyEmployeeShapingFactors())
                .append(getModifySystemShapingFactors())
                .append(isRemedialAction()).toHashCode();
    }

    // Returns the single character that follows jcaId's path within the current path, that is, the
    // branch taken at that step. With path "ABCD" and jcaId "AB" the result is "C". The result is
    // empty when jcaId is not a prefix or already covers the whole path.
    public String getAnswerTo(JcaId jcaId) {
        if (!getPath().getPath().startsWith(jcaId.getPath())) {
            return "";
        }

        if (jcaId.getPath().length() >= getPath().getPath().length()) {
            return "";
        }

        return getPath().getPath().substring(jcaId.getPath().length(), jcaId.getPath().length() + 1);
    }
}
