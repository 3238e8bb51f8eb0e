/*
 * Contract for asking the collection status of a named SDK; the values 1 for SDK and 2 for GLOBAL
 * combine bitwise into COMBINED's 3.
 */
package app.consent;

public interface ConsentStatusProvider {
    CollectionStatus getStatus(String sdkName);

    public enum CollectionStatus {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int value;

        private CollectionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
