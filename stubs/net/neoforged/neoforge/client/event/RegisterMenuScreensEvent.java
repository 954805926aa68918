// Stand-in for NeoForge's RegisterMenuScreensEvent: registers screens for menu types, on the real NeoForge event bus.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event {
    public <M extends AbstractContainerMenu> void register(MenuType<? extends M> type, MenuScreens.ScreenConstructor<M> constructor) {
        MenuScreens.register(type, constructor);
    }
}
