/*
 * Fixed choices behind the app's drop-down lists, as enums that carry a short id for storage and a
 * label for display through the shared DropDown interface. Each toString returns the label, so an
 * ArrayAdapter of constants shows labels. CalfBookHelper.getSpinnerValue treats an empty-labelled
 * Null entry as no selection. Static lookups turn stored ids back into constants, and labels()
 * builds string arrays in declaration order.
 */
package com.telvabex.vahs.calfbook;

public class DropDownMapping {

    public interface DropDown {

        public Short getId();

        public String getLabel();
    }

    public enum CALVING_EASE implements DropDown {
        /**
         * Null comes first, with a null id and an empty label, so it is position 0 in any adapter
         * built from values() and stands for an unset field.
         */
        Null(null, ""), Easy(1, "Easy Pull"), Hard(2, "Hard Pull"), Malpres(3, "Malpresentation"), Surgery(4, "Surgery/Caesarean"), Unass(5, "Unassisted");

        private Short mId;
        private String mLabel;

        /**
         * Takes Integer so constants can be written with int literals or null, then narrows to
         * Short and keeps null as null.
         */
        CALVING_EASE(Integer id, String label) {
            mId = id == null ? null : id.shortValue();
            mLabel = label;
        }

        @Override
        public Short getId() {
            return mId;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public String toString() {
            return mLabel;
        }

        /**
         * Returns the first constant whose id is == to the argument, so a null id gives Null. When
         * no constant matches, Null is returned rather than an error.
         */
        public static CALVING_EASE valueOf(Short id) {
            for (CALVING_EASE ease : CALVING_EASE.values()) {
                if (ease.getId() == id) {
                    return ease;
                }
            }
            return Null;
        }
    }

    public enum BCS implements DropDown {
        /**
         * Ids 1 to 9 map in half-point steps onto the 1 to 5 scores in the labels; for example, id
         * 4 is 2.5.
         */
        Null(null, ""), Emaciated(1, "1: Emaciated"), Poor(2, "1.5: Poor"), Thin(3, "2: Thin"), Borderline(4, "2.5: Borderline"),
        Moderate(5, "3: Moderate"), HighModerate(6, "3.5: High moderate"), Good(7, "4: Good"), Fat(8, "4.5: Fat"), ExtremelyFat(9, "5: Extremely fat");

        private Short mId;
        private String mLabel;

        BCS(Integer id, String label) {
            mId = id == null ? null : id.shortValue();
            mLabel = label;
        }

        @Override
        public Short getId() {
            return mId;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public String toString() {
            return mLabel;
        }

        public static BCS valueOf(Short id) {
            for (BCS bcs : BCS.values()) {
                if (bcs.getId() == id) {
                    return bcs;
                }
            }
            return Null;
        }
    }

    public enum ID_TYPE implements DropDown {
        Dangle(1, "Dangle"), DNA(2, "DNA"), Tattoo(3, "Tattoo"), Brand(4, "Brand"), Other(5, "Other"),
        Dam(6, "Dam"), FosterDam(7, "Foster Dam"), Sire(8, "Sire");

        private Short mId;
        private String mLabel;

        ID_TYPE(Integer id, String label) {
            mId = id == null ? null : id.shortValue();
            mLabel = label;
        }

        @Override
        public Short getId() {
            return mId;
        }

        @Override
        public String getLabel() {
            return mLabel;
        }

        @Override
        public String toString() {
            return mLabel;
        }

        /**
         * This lookup takes a primitive, so each Short id is unboxed and compared by value.
         * ID_TYPE has no Null entry, so an unknown id such as 9 throws
         * ArrayIndexOutOfBoundsException instead of falling back.
         */
        public static ID_TYPE valueOf(short id) {
            for (ID_TYPE idType : ID_TYPE.values()) {
                if (idType.getId() == id) {
                    return idType;
                }
            }
            throw new ArrayIndexOutOfBoundsException();
        }

        /**
         * Index i holds the label of values()[i]; for example, index 6 is "Foster Dam".
         */
        public static String[] labels() {
            String[] labels = new String[values().length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = values()[i].getLabel();
            }
            return labels;
        }
    }

    /**
     * Types of user managed drop down entries; some of them are locations.
     */
	public enum DROP_DOWN_TYPE implements DropDown {
		/**
		 * The third argument marks the types that hold places: Location and Shipment Destination
		 * are true, Herd and Subgroup false.
		 */
		Herd(1, "Herd", false), Location(2, "Location", true), Subgroup(3, "Subgroup", false), Destination(4, "Shipment Destination", true);

		private Short mId;
		private String mLabel;
		private boolean location;

		DROP_DOWN_TYPE(Integer id, String label, boolean location) {
			mId = id == null ? null : id.shortValue();
			mLabel = label;
			this.location = location;
		}

		@Override
		public Short getId() {
			return mId;
		}

		@Override
		public String getLabel() {
			return mLabel;
		}

		public boolean isLocation() {
			return location;
		}

		public static String[] labels() {
			String[] labels = new String[values().length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = values()[i].getLabel();
			}
			return labels;
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}	
}
