/*
 * Holds one assessment document as JavaFX properties. Simple XML reads and writes it through the
 * annotated getter/setter pairs, in the element order set on the class. The read-only flag is
 * bound to the submitted flag; the constructor and setDoc both set up that binding. deepCopy
 * builds a fresh instance and fills it through setPersistent, and uniqueCopy then gives it a new
 * uuid. The server file name falls back to the uuid, and the local attachment folder is derived
 * from that name.
 */
package com.oe.jca.model;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.services.VersionService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.ui.refined.HeaderStageControl;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.filemanager.DBManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Each name in the order list matches a property exposed by an annotated getter/setter pair below,
 * and the XML elements follow that sequence.
 */
@Root(name = "AssessmentDoc")
@Order(elements = {"xmlVersion", "softwareVersion", "uuid", "doc", "incident", "employeeInfo", "investigation",
                   "breaches", "analysis", "annotations", "stages"})
public class AssessmentData implements IClientDocument{
    // Not serialized; it is set from outside through setClientDocumentId and must be set before
    // getPath is called, because getPath dereferences it.
    private ClientDocumentId clientDocumentId;
    // Not annotated, so it never reaches the XML and starts at 0 on every new or loaded instance.
    Long id = 0L;
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    // The constructor binds this to the submitted flag, so calling setReadOnly afterwards throws,
    // because JavaFX rejects set on a bound property.
    private BooleanProperty readOnly = new SimpleBooleanProperty(false);
    public boolean isReadOnly() { return readOnly.get(); }
    public BooleanProperty readOnlyProperty() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly.set(readOnly); }
    private String serverFileName;

    public void setServerFileName(String serverFileName){
        // Every ".jcat" occurrence is removed, so "abc.jcat" is stored as "abc". A null argument
        // throws a NullPointerException.
        this.serverFileName = serverFileName.replace(".jcat", "");
    }
    public String getServerFileName(){
        // Until a name is set, the uuid stands in, so getLocalAttachPath still gets a folder name.
        return serverFileName == null ? getUuid() : serverFileName;
    }
    // A boolean server file property kept outside the XML; it drives readOnly through the binding.
    private ServerFileProperty submitted = new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);
    public ServerFileProperty getSubmittedFileProperty(){
        return submitted;
    }
    // Returns the boxed value as the property yields it.
    public Boolean isSubmitted(){ return submitted.getBooleanValue(); }
    public void setSubmitted(Boolean value) { submitted.booleanValueProperty().set(value); }
    public BooleanProperty submittedProperty(){ return submitted.booleanValueProperty(); }
    /**
     * attache transfer indicator
     */
    private BooleanProperty attachesTransfering = new SimpleBooleanProperty(false);
    public boolean isAttachesTransfering(){ return attachesTransfering.get(); }
    public BooleanProperty attachesTransferingProperty(){ return attachesTransfering; }
    public void setAttachesTransfering(boolean attachesTransfering){ this.attachesTransfering.set(attachesTransfering); }
    private StringProperty transferError = new SimpleStringProperty("");
    public String getTransferError(){
        return transferError.get();
    }
    public StringProperty transferErrorProperty(){
        return transferError;
    }
    public void setTransferError(String transferError){
        this.transferError.set(transferError);
    }
    /**
     * The version of the XML format in which this file is saved
     */
    private IntegerProperty xmlVersion = new SimpleIntegerProperty(JcaConst.DOC_VERSION_CURRENT);
    /**
     * The version of the software that saved the file
     */
    private IntegerProperty softwareVersion = new SimpleIntegerProperty(ServiceUtil.get(VersionService.class).getMajor());

    // Each new instance gets a random uuid, which setUuid overwrites during loading or copying.
    private String uuid = UUID.randomUUID().toString();
    private ObjectProperty<Doc> doc = new SimpleObjectProperty<>(new Doc());
    private ObjectProperty<Incident> incident = new SimpleObjectProperty<>(new Incident());
    private ObjectProperty<EmployeeInfo> employeeInfo = new SimpleObjectProperty<>(new EmployeeInfo());
    private ObjectProperty<Investigation> investigation = new SimpleObjectProperty<>(new Investigation());

    // setBreaches swaps the backing list, so code listening on breachesProperty sees the
    // replacement.
    private ListProperty<BreachData> breaches = new SimpleListProperty<>(FXCollections.observableArrayList());
    // A plain field rather than a property, so nothing can observe a replacement of it.
    private Analysis analysis = new Analysis();
    public String getTerm(){ return JcaRes.get("term.assessment.data"); }
    // The client document id's value doubles as the path.
    public String getPath(){ return clientDocumentId.getValue(); }
    private ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>(new Annotations());
    // Optional in the XML, so a file without this element still loads, starting from the new
    // Annotations created above.
    @Element(required = false)
    public Annotations getAnnotations() { return annotations.get(); }
    public ObjectProperty<Annotations> annotationsProperty() { return annotations; }
    @Element(required = false)
    public void setAnnotations(Annotations annotations) { this.annotations.set(annotations); }
    public void onAfterLoad(){}
    /**
     * IClientDocument implementation
     */
    @Override
    public ClientDocumentId getClientDocumentId(){
        return clientDocumentId;
    }
    public void setClientDocumentId(ClientDocumentId id){
        this.clientDocumentId = id;
    }
    // Keeps the uuid, so the copy equals this document.
    public IClientDocument documentCopy(){ return deepCopy(); }
    // Only the uuid differs from a deep copy, which makes equals false against the source.
    public IClientDocument uniqueCopy(){
        AssessmentData copy = deepCopy();
        copy.setUuid(UUID.randomUUID().toString());
        return copy;
    }
    // The document name lives in Doc, so replacing Doc through setDoc changes what these three
    // methods reach.
    public void  documentSetName(String name){
        getDoc().setName(name);
    }
    public StringProperty documentNameProperty(){
        return getDoc().nameProperty();
    }
    public String documentGetName(){
        return getDoc().getName();
    }
    /* getter/setter for each property */
    @Element
    public int getXmlVersion() { return xmlVersion.get(); }
    public IntegerProperty xmlVersionProperty() { return xmlVersion; }
    @Element
    public void setXmlVersion(int xmlVersion) { this.xmlVersion.set(xmlVersion); }

    // Defaults to the running software's major version, read from VersionService when the instance
    // is built.
    @Element
    public int getSoftwareVersion() { return softwareVersion.get(); }
    public IntegerProperty softwareVersionProperty() { return softwareVersion; }
    @Element
    public void setSoftwareVersion(int softwareVersion) { this.softwareVersion.set(softwareVersion); }

    @Element
    public String getUuid() { return uuid; }
    @Element
    public void setUuid(String uuid) { this.uuid = uuid; }
    @Element
    public Doc getDoc() { return doc.get(); }
    public ObjectProperty<Doc> docProperty() { return doc; }
    // Runs the read-only binding again whenever Doc is replaced, including during loading.
    @Element
    public void setDoc(Doc doc) { this.doc.set(doc); bindReadOnlyProperty(); }
    @Element
    public Incident getIncident() { return incident.get(); }
    public ObjectProperty<Incident> incidentProperty() { return incident; }
    @Element
    public void setIncident(Incident incident) { this.incident.set(incident); }
    @Element
    public EmployeeInfo getEmployeeInfo() { return employeeInfo.get(); }
    public ObjectProperty<EmployeeInfo> employeeInfoProperty() { return employeeInfo; }
    @Element
    public void setEmployeeInfo(EmployeeInfo employeeInfo) { this.employeeInfo.set(employeeInfo); }
    @Element
    public Investigation getInvestigation() { return investigation.get(); }
    public ObjectProperty<Investigation> investigationProperty() { return investigation; }
    @Element
    public void setInvestigation(Investigation investigation) { this.investigation.set(investigation); }

    @ElementList
    public ObservableList<BreachData> getBreaches() { return breaches.get(); }
    public ListProperty<BreachData> breachesProperty() { return breaches; }
    @ElementList
    public void setBreaches(ObservableList<BreachData> breaches) { this.breaches.set(breaches); }
    @Element
    public Analysis getAnalysis() { return analysis; }
    @Element
    public void setAnalysis(Analysis analysis) { this.analysis = analysis; }
    // Insertion order is kept, so stages are written in the order they were added. This map takes
    // no part in equals or hashCode.
    private Map<Stage, HeaderStageControl.StageStatus> stages = new LinkedHashMap<>();
    @ElementMap(required = false)
    public Map<Stage, HeaderStageControl.StageStatus> getStages(){
        return stages;
    }
    @ElementMap(required = false)
    public void setStages(Map<Stage, HeaderStageControl.StageStatus> stages){
        this.stages = stages;
    }

    // Adds nothing to concerns, so this document never reports a problem.
    public void verify(Concerns concerns) {
    }

    // Binds readOnly to submitted, so a new document is writable until it is marked submitted.
    public AssessmentData() {
        bindReadOnlyProperty();
    }

    // a submitted document is read-only
    private void bindReadOnlyProperty(){
        // Unbinding first makes repeated calls harmless, since the constructor and setDoc both run
        // this.
        readOnlyProperty().unbind();
        readOnlyProperty().bind(submittedProperty());
    }

    /* Copying */

    public AssessmentData deepCopy() {
        // The new instance's random uuid and default versions are overwritten by setPersistent.
        // The id, clientDocumentId, submitted flag and serverFileName stay at their defaults in
        // the copy.
        AssessmentData copy = new AssessmentData();
        setPersistent(copy);
        return copy;
    }

    // Returns true when every breach can submit, including when there are no breaches at all.
    public boolean canSubmit(){
        for(BreachData bd: breaches){
            if(!bd.canSubmit()){
                return false;
            }
        }
        return true;
    }

    // Applies the same test as canSubmit and keeps the list order. The result is empty exactly
    // when canSubmit returns true.
    public List<BreachData> listIncompleteBreaches(){
        List<BreachData> list = new ArrayList<>();
        for(BreachData bd: breaches){
            if(!bd.canSubmit()){
                list.add(bd);
            }
        }
        return list;
    }

    // Copies the serialized parts into dest by deep-copying each nested object, so edits to the
    // copy do not reach this document. Stages are the exception, as noted below.
    private void setPersistent(AssessmentData dest) {
        dest.setXmlVersion(getXmlVersion());
        dest.setSoftwareVersion(getSoftwareVersion());
        dest.setUuid(getUuid());
        dest.setDoc(getDoc().deepCopy());
        dest.setIncident(getIncident().deepCopy());
        dest.setEmployeeInfo(getEmployeeInfo().deepCopy());
        dest.setInvestigation(getInvestigation().deepCopy());

        // Clearing first stops breaches already in dest from surviving next to the copied ones.
        dest.getBreaches().clear();
        for(BreachData entry: getBreaches()) {
            dest.getBreaches().add(entry.deepCopy());
        }
        dest.setAnalysis(getAnalysis().deepCopy());
        // Reads the field directly; the result is the same as calling getAnnotations.
        dest.setAnnotations(annotations.get().deepCopy());
        // The map itself is new and keeps its order, but the Stage keys and StageStatus values are
        // shared with this document.
        dest.setStages(new LinkedHashMap<>(getStages()));
    }

    /* equals/hashcode */

    @Override
    public boolean equals(Object o) {
        // Compares ten values: both versions, uuid, doc, incident, investigation, employee info,
        // breaches, analysis and annotations. The id, flags, stages and clientDocumentId are
        // ignored, so a deep copy is equal as long as the nested equals methods agree.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssessmentData that = (AssessmentData) o;
        return new EqualsBuilder()
                .append(getXmlVersion(), that.getXmlVersion())
                .append(getSoftwareVersion(), that.getSoftwareVersion())
                .append(getUuid(), that.getUuid())
                .append(getDoc(), that.getDoc())
                .append(getIncident(), that.getIncident())
                .append(getInvestigation(), that.getInvestigation())
                .append(getEmployeeInfo(), that.getEmployeeInfo())
                .append(getBreaches(), that.getBreaches())
                .append(getAnalysis(), that.getAnalysis())
                .append(getAnnotations(), that.getAnnotations())
                .isEquals();
    }

    // Uses the same ten values as equals, so equal documents always hash alike; 17 and 37 are the
    // builder's odd seed and multiplier.
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getXmlVersion())
                .append(getSoftwareVersion())
                .append(getUuid())
                .append(getDoc())
                .append(getIncident())
                .append(getInvestigation())
                .append(getEmployeeInfo())
                .append(getBreaches())
                .append(getAnalysis())
                .append(getAnnotations())
                .toHashCode();
    }

    // With home path /h and server file name "abc", this resolves to /h/abc-attach. With no name
    // set, the uuid plus "-attach" is used instead.
    public Path getLocalAttachPath(){
        return Paths.get(DBManager.getHomePath().toString(), getServerFileName()+ "-attach");
    }

}
