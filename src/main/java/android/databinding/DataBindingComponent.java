package android.databinding;

/**
 * What the data-binding compiler generates in a Gradle build: the component interface. The app's
 * bindings use only static binding adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
