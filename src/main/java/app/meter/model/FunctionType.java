package app.meter.model;

import java.util.HashMap;

public enum FunctionType {
    InstantaneousValue(0x00),
    MaximumValue(0x10),
    MinimumValue(0x20),
    ValueDuringErrorState(0x30);

    /**
     * Each constant registers its code as it is built; codes step by 0x10, so lookups of other
     * values return null.
     */
    FunctionType(int code) {
        getByCode().put(code, this);
    }

    public static HashMap<Integer, FunctionType> byCode;

    /**
     * Created lazily because constants run their constructors before static initializers would.
     */
    public static HashMap<Integer, FunctionType> getByCode() {
        if (byCode == null) { //Check for the first time
            synchronized (FunctionType.class) {   //Check for the second time.
                //if there is no instance available... create new one
                if (byCode == null) {
                    byCode = new HashMap<>();
                }
            }
        }
        return byCode;
    }

}
