/*
 * Finds fields in a list by their numeric id, and tests single fields for those ids. Each list
 * lookup calls the Field predicate of the same name, so each id number is written only once.
 * Changing a predicate's number also changes what its lookup finds. Two combined predicates at the
 * end group the email ids and the phone ids.
 */
package de.norlerex.dev.wfc.kotlin

import de.norlerex.dev.wfc.model.Field

/**
 * find returns the first match in list order, so if two fields share id 7 the earlier one is
 * returned; an empty list or no match gives null.
 */
val List<Field>.parcel: Field? get() = find { it.isParcel }
val List<Field>.locationSupplement: Field? get() = find { it.isLocationSupplement }
val List<Field>.corridor: Field? get() = find { it.isCorridor }
val List<Field>.connectionObjectNumber: Field? get() = find { it.isConnectionObjectNumber }
val List<Field>.remark: Field? get() = find { it.isRemark }
val List<Field>.emailAddress: Field? get() = find { it.isEmailAddress }
val List<Field>.mobileNumber: Field? get() = find { it.isMobileNumber }
val List<Field>.district: Field? get() = find { it.isDistrict }
val List<Field>.buildingPowerNumber: Field? get() = find { it.isBuildingPowerNumber }
val List<Field>.districtNumberFromLandRegistryOffice: Field? get() = find { it.isDistrictNumberFromLandRegistryOffice }
val List<Field>.streetNumberFromLandRegistryOffice: Field? get() = find { it.isStreetNumberFromLandRegistryOffice }
val List<Field>.salutation: Field? get() = find { it.isSalutation }
val List<Field>.partnerRemark: Field? get() = find { it.isPartnerRemark }
val List<Field>.partnerMobileNumber: Field? get() = find { it.isPartnerMobileNumber }
val List<Field>.businessPartnerType: Field? get() = find { it.isBusinessPartnerType }
/**
 * Although it is named like a predicate, this returns the first field with id 21, or null, in the
 * same way as the other lookups.
 */
val List<Field>.isPropertyOwner: Field? get() = find { it.isPropertyOwner }
val List<Field>.dateOfBirth: Field? get() = find { it.isDateOfBirth }
val List<Field>.isAddressExtractionSite: Field? get() = find { it.isAddressExtractionSite }
val List<Field>.postbox: Field? get() = find { it.isPostbox }
val List<Field>.partnerEmailAddress: Field? get() = find { it.isPartnerEmailAddress }
val List<Field>.title: Field? get() = find { it.isTitle }
val List<Field>.addressType: Field? get() = find { it.isAddressType }
val List<Field>.phoneNumber: Field? get() = find { it.isPhoneNumber }

/**
 * Only id is compared, so the Field's other properties never affect whether it matches.
 */
val Field.isParcel: Boolean get() = id == 7
val Field.isLocationSupplement: Boolean get() = id == 9
val Field.isCorridor: Boolean get() = id == 10
val Field.isConnectionObjectNumber: Boolean get() = id == 11
val Field.isRemark: Boolean get() = id == 12
val Field.isEmailAddress: Boolean get() = id == 27
val Field.isMobileNumber: Boolean get() = id == 28
val Field.isDistrict: Boolean get() = id == 40
val Field.isBuildingPowerNumber: Boolean get() = id == 41
val Field.isDistrictNumberFromLandRegistryOffice: Boolean get() = id == 47
val Field.isStreetNumberFromLandRegistryOffice: Boolean get() = id == 48
/**
 * Every id in this block appears only once, so no field satisfies two of these single predicates.
 */
val Field.isSalutation: Boolean get() = id == 8
val Field.isPartnerRemark: Boolean get() = id == 13
val Field.isPartnerMobileNumber: Boolean get() = id == 14
val Field.isBusinessPartnerType: Boolean get() = id == 20
val Field.isPropertyOwner: Boolean get() = id == 21
val Field.isDateOfBirth: Boolean get() = id == 22
val Field.isAddressExtractionSite: Boolean get() = id == 23
val Field.isPostbox: Boolean get() = id == 24
val Field.isPartnerEmailAddress: Boolean get() = id == 26
val Field.isTitle: Boolean get() = id == 30
val Field.isAddressType: Boolean get() = id == 33
val Field.isPhoneNumber: Boolean get() = id == 36

/**
 * True for id 26 or 27; a field with id 27 fails the first check and matches through
 * isEmailAddress.
 */
val Field.isAnyEmail: Boolean get() = this.isPartnerEmailAddress || this.isEmailAddress
/**
 * True for ids 36, 14 or 28; the checks run from left to right and stop at the first one that is
 * true.
 */
val Field.isAnyPhoneNumber: Boolean get() = this.isPhoneNumber || this.isPartnerMobileNumber || this.isMobileNumber
