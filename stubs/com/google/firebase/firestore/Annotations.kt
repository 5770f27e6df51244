// Stand-in for the Firebase Firestore library (in-process, for this project): the mapping annotations.
package com.google.firebase.firestore

/** Marks the property that receives the document's id when a snapshot is mapped to an object. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a Timestamp property that is filled with the server's time when it is written as null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Stored fields the class has no property for are skipped without a warning. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

/** The name a property is stored under, when it differs from the property's own name. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
