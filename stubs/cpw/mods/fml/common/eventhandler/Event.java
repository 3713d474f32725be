// Stand-in for FML's Event: the base of what an EventBus posts.
package cpw.mods.fml.common.eventhandler;

public class Event {
}
