package com.oe.jca.model;

import com.oe.common.Const;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the details of a particular accident.
 */
@ElementList
@Order(elements = { "name", "description", "location", "dateBreach", "dateAnalysis", "dateSubmit" })
public class Incident {

	/** System Logger. */
	private static final Logger log = LoggerFactory.getLogger(Incident.class);

	/** An easy to remember term or phrase identifying the accident / incident. */
	private StringProperty name = new SimpleStringProperty("");

	/** A description of the event that lead to the birth of this accident. */
	private StringProperty description = new SimpleStringProperty("");

	/** The location of the whole accident. */
	private StringProperty location = new SimpleStringProperty("");

	/**
	 * The precise moment the event that started the incident was breached, in epoch milliseconds.
	 */
	private LongProperty dateBreach = new SimpleLongProperty(0);

	private LongProperty eventEndedDate = new SimpleLongProperty(0);

	/** The precise moment the analysis for this incident was performed. */
	private LongProperty dateAnalysis = new SimpleLongProperty(0);

	/** The date and time the data represented by this incident was stored. */
	private LongProperty dateSubmit = new SimpleLongProperty(0);

	/**
	 * The submit date formatted as text, kept in step with {@link #dateSubmit}.
	 */
	private StringProperty dateSubmitAsStringProperty = new SimpleStringProperty();


	/**
	 * An easy to remember term or phrase identifying the accident / incident.
	 */
	@Element(required = false)
	public String getName() {
		return name.get();
	}

	/**
	 * An easy to remember term or phrase identifying the accident / incident.
	 */
	public StringProperty nameProperty() {
		return name;
	}

	// Simple XML pairs a getter and setter only when both carry the annotation. With required =
	// false, a document without this element still loads and the field keeps its default.
	@Element(required = false)
	public void setName(String name) {
		this.name.set(name);
	}

	/**
	 * A description of the event that lead to the birth of this accident.
	 */

	@Element(required = false)
	public String getDescription() {
		return description.get();
	}

	/**
	 * A description of the event that lead to the birth of this accident.
	 */
	public StringProperty descriptionProperty() {
		return description;
	}

	@Element(required = false)
	public void setDescription(String description) {
		this.description.set(description);
	}

	/**
	 * The location of the whole accident.
	 */
	@Element(required = false)
	public String getLocation() {
		return location.get();
	}

	/**
	 * The location of the whole accident.
	 */
	public StringProperty locationProperty() {
		return location;
	}

	@Element(required = false)
	public void setLocation(String location) {
		this.location.set(location);
	}

	/**
	 * The precise moment the event that started the incident was breached, in epoch milliseconds.
	 */
	@Element(required = false)
	public long getDateBreach() {
		return dateBreach.get();
	}

	/**
	 * The precise moment the event that started the incident was breached, in epoch milliseconds.
	 */
	public LongProperty dateBreachProperty() {
		return dateBreach;
	}

	/** Moments in the future are clamped to now. */
	@Element(required = false)
	public void setDateBreach(long dateBreach) {
		// A breach cannot lie after the present, so a later value is replaced by the current time.
		// A value of 0 is kept and means unset to the AsLocalDate and AsLocalTime getters.
		if (Instant.ofEpochMilli(dateBreach).isAfter(Instant.now())) {
			this.dateBreach.set(Instant.now().toEpochMilli());
		}
		else {
			this.dateBreach.set(dateBreach);
		}
	}

	@Element(required = false)
	public long getEventEndedDate() {
		return eventEndedDate.get();
	}

	public LongProperty eventEndedDateProperty() {
		return eventEndedDate;
	}

	/** Moments in the future are clamped to now. */
	@Element(required = false)
	public void setEventEndedDate(long eventEndedDate) {
		// Same clamp as setDateBreach: a future end is stored as now, and 0 is kept as unset.
		if (Instant.ofEpochMilli(eventEndedDate).isAfter(Instant.now())) {
			this.eventEndedDate.set(Instant.now().toEpochMilli());
		}
		else {
			this.eventEndedDate.set(eventEndedDate);
		}
	}

	/**
	 * The precise moment the analysis for this incident was performed.
	 */
	@Element(required = false)
	public long getDateAnalysis() {
		return dateAnalysis.get();
	}

	/**
	 * The precise moment the analysis for this incident was performed.
	 */
	public LongProperty dateAnalysisProperty() {
		return dateAnalysis;
	}

	@Element(required = false)
	public void setDateAnalysis(long dateAnalysis) {
		this.dateAnalysis.set(dateAnalysis);
	}

	/**
	 * The precise moment the analysis for this incident was performed.
	 *
	 * @return the date, or null when it is not set.
	 */
	public LocalDate getDateAnalysisAsLocalDate() {
		// A stored 0 is read as "no date" rather than the 1970 epoch day.
		if (getDateAnalysis() == 0) {
			return null;
		}
		// The calendar day depends on the machine's default zone, so the same stored instant can
		// show a different date on another zone setting.
		return Instant.ofEpochMilli(getDateAnalysis()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * The precise moment the analysis for this incident was performed; null clears it.
	 */
	public void setDateAnalysisAsLocalDate(LocalDate date) {
		if (date == null) {
			setDateAnalysis(0);
		}
		else {
			// Only the day survives. It is stored as midnight at the start of that day in the
			// default zone, and any earlier time of day is dropped.
			setDateAnalysis((date.atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
		}
	}

	/**
	 * The date and time the data represented by this incident was stored.
	 */
	@Element(required = false)
	public long getDateSubmit() {
		return dateSubmit.get();
	}

	/**
	 * The date and time the data represented by this incident was stored.
	 */
	public LongProperty dateSubmitProperty() {
		return dateSubmit;
	}

	@Element(required = false)
	public void setDateSubmit(long dateSubmit) {
		this.dateSubmit.set(dateSubmit);

	}

	/** Empty constructor. */
	public Incident() {
		// The listener runs only on a change of value. Until setDateSubmit stores something other
		// than the initial 0, the text property stays null, and setting 0 again leaves it
		// untouched.
		dateSubmitProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue,
				Number newValue) -> {
			dateSubmitAsStringProperty.set(Const.UNIV_DATE_FORMATTER.format(newValue));
		});
	}

	/**
	 * @return the breach date, or null when it is not set.
	 * @see #getDateBreach()
	 */
	public LocalDate getDateBreachAsLocalDate() {
		if (getDateBreach() == 0) {
			return null;
		}
		return Instant.ofEpochMilli(getDateBreach()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * @see #setDateBreach(long)
	 */
	public void setDateBreachAsLocalDate(LocalDate date) {
		if (date == null) {
			setDateBreach(0);
		}
		else {
			// Changing the date keeps the current time of day, or midnight if no breach is set.
			// The time comes back truncated to whole seconds, so milliseconds are lost, and the
			// result still passes through the future clamp.
			setDateBreach((date
												.atTime((getDateBreachAsLocalTime() == null ? LocalTime.MIDNIGHT : getDateBreachAsLocalTime()))
												.atZone(ZoneId.systemDefault())
												.toInstant()
												.toEpochMilli()));
		}
	}

	public LocalTime getDateBreachAsLocalTime() {
		if (getDateBreach() == 0) {
			return null;
		}
		// Truncated to seconds so the time editor never sees milliseconds.
		return Instant.ofEpochMilli(getDateBreach()).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).toLocalTime();
	}

	public void setDateBreachAsLocalTime(LocalTime time) {
		// Setting a time before any date uses today's date.
		final LocalDate localDate = (getDateBreachAsLocalDate() == null ? LocalDate.now() : getDateBreachAsLocalDate());
		// Both branches take the zone offset in force on the chosen date at the chosen time.
		if (time == null) {
			// Midnight of that date, using that date's zone offset.
			setDateBreach(localDate
												.atTime(LocalTime.MIDNIGHT)
												.toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(LocalTime.MIDNIGHT)))
												.toEpochMilli());

		}
		else {
			// Use the specific time and include the DST offset of that date.
			setDateBreach(localDate
												.atTime(time)
												.truncatedTo(ChronoUnit.SECONDS)
												.toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(time)))
												.toEpochMilli());
		}
	}

	public LocalDate getEventEndedDateAsLocalDate() {
		if (getEventEndedDate() == 0) {
			return null;
		}
		return Instant.ofEpochMilli(getEventEndedDate()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public void setEventEndedDateAsLocalDate(LocalDate date) {
		if (date == null) {
			setEventEndedDate(0);
		}
		else {

			// Keeps the current end time when only the date changes, with midnight as the
			// fallback.
			setEventEndedDate((date
													.atTime((getEventEndedDateAsLocalTime() == null ? LocalTime.MIDNIGHT : getEventEndedDateAsLocalTime()))
													.atZone(ZoneId.systemDefault())
													.toInstant()
													.toEpochMilli()));
		}
	}

	public LocalTime getEventEndedDateAsLocalTime() {
		if (getEventEndedDate() == 0) {
			return null;
		}
		return Instant.ofEpochMilli(getEventEndedDate()).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).toLocalTime();
	}

	public void setEventEndedDateAsLocalTime(LocalTime time) {
		// With no end date yet, the time is applied to today.
		final LocalDate localDate = (getEventEndedDateAsLocalDate() == null ? LocalDate.now() : getEventEndedDateAsLocalDate());
		if (time == null) {
			// Midnight of that date, using that date's zone offset.
			setEventEndedDate(localDate
														.atTime(LocalTime.MIDNIGHT)
														.toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(LocalTime.MIDNIGHT)))
														.toEpochMilli());

		}
		else {
			// Use the specific time and include the DST offset of that date.
			setEventEndedDate(localDate
														.atTime(time)
														.truncatedTo(ChronoUnit.SECONDS)
														.toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(time)))
														.toEpochMilli());
		}
	}


	/**
	 * The submit date formatted as text, kept in step with the submit date.
	 *
	 * @return the formatted submit date property.
	 * @see #dateSubmit
	 */
	public StringProperty dateSubmitAsStringProperty() {
		return dateSubmitAsStringProperty;
	}

	/**
	 * Turn this incident into a new instance with the same persisted settings but not actually the same object.
	 *
	 * @return the copy.
	 */
	public Incident deepCopy() {
		// The copy goes through the setters so its own submit-date listener fills its text
		// property. The breach value passes the future clamp again.
		final Incident copy = new Incident();
		setPersistent(copy);
		return copy;
	}

	private void setPersistent(Incident dest) {
		dest.setName(getName());
		dest.setDescription(getDescription());
		dest.setDateAnalysis(getDateAnalysis());
		dest.setDateBreach(this.getDateBreach());
		dest.setDateSubmit(getDateSubmit());
		dest.setEventEndedDate(getEventEndedDate());
		dest.setLocation(getLocation());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		final Incident that = (Incident) o;

		// Compared by value. The getClass test means a subclass instance is never equal to an
		// Incident.
		return new EqualsBuilder()
																.append(getName(), that.getName())
																.append(getDescription(), that.getDescription())
																.append(getDateAnalysis(), that.getDateAnalysis())
																.append(getDateBreach(), that.getDateBreach())
																.append(getDateSubmit(), that.getDateSubmit())
																.append(getEventEndedDate(), that.getEventEndedDate())
																.append(getLocation(), that.getLocation())
																.isEquals();
	}

	@Override
	public int hashCode() {
		// dateSubmit is left out of the hash. That stays consistent with equals, because objects
		// that are equal still hash alike.
		return new HashCodeBuilder(17, 37)
																			.append(getName())
																			.append(getDescription())
																			.append(getDateAnalysis())
																			.append(getDateBreach())
																			.append(getLocation())
																			.toHashCode();
	}
}
