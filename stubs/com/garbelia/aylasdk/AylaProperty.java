// Stand-in for the Ayla SDK's AylaProperty.
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.error.ServerError;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AylaProperty<T> {
    final AylaDevice owner;
    private final String name;
    private final String baseType;
    private T value;
    private Date dataUpdatedAt;

    AylaProperty(AylaDevice owner, String name, String baseType) {
        this.owner = owner;
        this.name = name;
        this.baseType = baseType;
    }

    public String getName() { return name; }
    // This stub gives the property name as the display name, while the Ayla SDK returns the
    // separate display name the cloud holds for the property.
    public String getDisplayName() { return name; }
    public String getBaseType() { return baseType; }
    public T getValue() { return value; }
    public Date getDataUpdatedAt() { return dataUpdatedAt; }

    // The metadata argument is ignored in this stub, whereas the Ayla SDK sends it along with the
    // datapoint.
    public AylaAPIRequest createDatapoint(T value, Map<String, String> metadata,
                                          Response.Listener<AylaDatapoint<T>> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            store(checkValue(value));
            owner.notifyChanged();
            return new AylaDatapoint<>(this.value, dataUpdatedAt);
        });
    }

    public AylaAPIRequest fetchTriggers(Response.Listener<AylaPropertyTrigger[]> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> cloudProp().triggers.toArray(new AylaPropertyTrigger[0]));
    }

    public AylaAPIRequest createTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaPropertyTrigger> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Prop prop = cloudProp();
            trigger.key = CloudState.get().nextId();
            trigger.property = this;
            prop.triggers.add(trigger);
            return trigger;
        });
    }

    public AylaAPIRequest updateTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaPropertyTrigger> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<AylaPropertyTrigger> triggers = cloudProp().triggers;
            int i = indexOf(triggers, trigger);
            if (triggers.get(i) != trigger) trigger.apps.addAll(triggers.get(i).apps);
            trigger.property = this;
            triggers.set(i, trigger);
            return trigger;
        });
    }

    public AylaAPIRequest deleteTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            List<AylaPropertyTrigger> triggers = cloudProp().triggers;
            triggers.remove(indexOf(triggers, trigger));
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    private static int indexOf(List<AylaPropertyTrigger> triggers, AylaPropertyTrigger trigger) throws AylaError {
        for (int i = 0; i < triggers.size(); i++) {
            if (trigger.key != null && trigger.key.equals(triggers.get(i).key)) return i;
        }
        throw new ServerError(404, "{\"error\":\"Trigger not found\"}");
    }

    CloudState.Prop cloudProp() throws AylaError {
        CloudState.Prop prop = owner.unit().props.get(name);
        if (prop == null) throw new ServerError(404, "{\"error\":\"Property not found\"}");
        return prop;
    }

    /** The value fitted to this property's base type; a 422 when it does not fit. */
    Object checkValue(Object value) throws AylaError {
        cloudProp();
        Object fitted = CloudState.coerce(baseType, value);
        if (fitted == CloudState.INVALID) throw CloudState.errors(422, "value", "is not a valid " + baseType);
        return fitted;
    }

    void store(Object fitted) throws AylaError {
        CloudState.Prop prop = cloudProp();
        prop.value = fitted;
        prop.updatedAt = new Date();
        owner.unit().command(name, fitted);
        synchronized (owner) {
            update(prop);
        }
    }

    /** Copies the cloud value; true when it changed. */
    boolean update(CloudState.Prop prop) {
        if (Objects.equals(value, prop.value) && Objects.equals(dataUpdatedAt, prop.updatedAt)) return false;
        value = (T) prop.value;
        dataUpdatedAt = prop.updatedAt;
        return true;
    }
}
