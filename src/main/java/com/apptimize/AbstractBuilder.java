package com.apptimize;

/**
 * Builder of a StringValueEvent: the common fields plus one string value.
 */
public abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends BaseBuilder<T, StringValueEvent> {
    private String value;

    public AbstractBuilder(BuilderClient builderClient) {
        super(builderClient);
    }

    public T setNextId(String value) {
        this.value = value;
        return self();
    }

    static String _access$3100(AbstractBuilder<?> builder) {
        return builder.value;
    }

    @Override
    public StringValueEvent build() {
        return new StringValueEvent(this);
    }
}
