/*
 * Draws a marketplace shop block's listed items floating above it, with a price or browse label
 * facing the camera. `extractRenderState` runs first each frame. It collects a model for every
 * active slot with a non-empty cached stack, plus the animation time and label text, into a
 * `ShopRenderState`. `submit` then reads only that state: it spins and bobs a single item at the
 * centre, or arranges several items on a rotating ring. Afterwards it calls `submitFloatingText`
 * for one label line in browse mode, or two otherwise.
 */
package com.telverel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telverel.block.entity.MarketplaceShopBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class MarketplaceShopBlockEntityRenderer implements BlockEntityRenderer<MarketplaceShopBlockEntity, MarketplaceShopBlockEntityRenderer.ShopRenderState> {

    private final ItemModelResolver itemModelResolver;
    private final Font font;

    /**
     * Per-frame snapshot filled by `extractRenderState`. A null `line1` or `line2` means that line
     * is not drawn.
     */
    public static class ShopRenderState extends BlockEntityRenderState {
        public final List<ItemStackRenderState> items = new ArrayList<>();
        public float time;
        public boolean browseMode;
        public Component line1;
        public Component line2;
    }

    public MarketplaceShopBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
        this.font = context.font();
    }

    @Override
    public ShopRenderState createRenderState() {
        return new ShopRenderState();
    }

    @Override
    public void extractRenderState(MarketplaceShopBlockEntity blockEntity, ShopRenderState state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, crumblingOverlay);
        
        // The state object is reused between frames, so items and labels are reset before anything
        // can return early.
        state.items.clear();
        state.line1 = null;
        state.line2 = null;

        if (blockEntity.getLevel() == null) return;

        // Scans all 64 shop slots. The list order follows slot order, which fixes each item's
        // position on the ring.
        for (int i = 0; i < 64; i++) {
            if (blockEntity.isSlotActive(i)) {
                ItemStack stack = blockEntity.getSlotCachedStack(i);
                if (!stack.isEmpty()) {
                    ItemStackRenderState itemRenderState = new ItemStackRenderState();
                    itemModelResolver.updateForTopItem(itemRenderState, stack, ItemDisplayContext.GROUND, blockEntity.getLevel(), null, 0);
                    state.items.add(itemRenderState);
                }
            }
        }

        // With no items, `time` and `browseMode` keep stale values, but `submit` returns at once
        // on an empty list, so they are never read.
        if (state.items.isEmpty()) return;

        // Adding `partialTick` gives a continuous time between ticks, so the spin and bob stay
        // smooth at frame rates above the tick rate.
        state.time = blockEntity.getLevel().getGameTime() + partialTick;
        state.browseMode = blockEntity.isBrowseMode();

        if (state.browseMode) {
            state.line1 = Component.translatable("telverel.gui.browse_items");
        } else {
            // The billboard shows the price and currency of slot 0 only, whatever other slots are
            // listed.
            long price = blockEntity.getSlotPrice(0);
            String currency = blockEntity.getSlotCurrency(0);
            
            // A null currency falls back to the emerald key. Other values are lowercased into the
            // key, e.g. "GOLD" gives "telverel.currency.gold".
            String displayCurrency = currency != null ? currency.toLowerCase() : "emerald";
            Component currencyComp = Component.translatable("telverel.currency." + displayCurrency);
            
            // The section-sign prefix is a formatting code that colours the price number yellow
            // inside the translated line.
            state.line1 = Component.translatable("telverel.gui.price_billboard", "§e" + price, currencyComp);
            state.line2 = Component.translatable("telverel.gui.bundle_details");
        }
    }

    @Override
    public void submit(ShopRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        int activeCount = state.items.size();
        if (activeCount == 0) return;

        float time = state.time;
        // Spins at 0.04 radians per tick, so one full turn takes about 157 ticks.
        float baseAngle = time * 0.04f;

        if (activeCount == 1) {
            ItemStackRenderState itemState = state.items.get(0);
            double x = 0.5;
            // Bobs ±0.05 blocks around a height of 1.25 with a period of about 63 ticks, at 0.1
            // radians per tick.
            double y = 1.25 + Math.sin(time * 0.1f) * 0.05;
            double z = 0.5;

            poseStack.pushPose();
            poseStack.translate(x, y, z);
            poseStack.rotate(Axis.YP.rotation(baseAngle));
            poseStack.scale(0.5F, 0.5F, 0.5F);
            itemState.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        } else {
            // The ring widens from 0.25 to 0.35 blocks once there are five or more items, so they
            // do not crowd.
            double radius = activeCount > 4 ? 0.35 : 0.25;
            for (int i = 0; i < activeCount; i++) {
                ItemStackRenderState itemState = state.items.get(i);
                // Items are spaced evenly by 2π divided by the count. For example, with 4 items
                // and `baseAngle` 0, item 1 sits at angle π/2, giving x = 0.5 and z = 0.75.
                double angle = baseAngle + (i * (Math.PI * 2 / activeCount));
                double x = 0.5 + Math.cos(angle) * radius;
                double y = 1.25 + Math.sin(time * 0.1f + i) * 0.04;
                double z = 0.5 + Math.sin(angle) * radius;

                poseStack.pushPose();
                poseStack.translate(x, y, z);
                poseStack.rotate(Axis.YP.rotation(baseAngle + i));
                poseStack.scale(0.4F, 0.4F, 0.4F);
                itemState.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
                poseStack.popPose();
            }
        }

        // Labels bob ±0.03 blocks around 1.65, above the items. Two-line labels are split 0.06
        // above and below that point. The colour 0xFFFFA500 is an opaque ARGB orange.
        float textY = 1.65F + (float) Math.sin(time * 0.1f) * 0.03F;
        if (state.browseMode && state.line1 != null) {
            submitFloatingText(poseStack, collector, cameraState, state.line1, 0.5F, textY, 0.5F, 0xFFFFA500, state.lightCoords);
        } else {
            if (state.line1 != null) {
                submitFloatingText(poseStack, collector, cameraState, state.line1, 0.5F, textY + 0.06F, 0.5F, 0xFFFFA500, state.lightCoords);
            }
            if (state.line2 != null) {
                submitFloatingText(poseStack, collector, cameraState, state.line2, 0.5F, textY - 0.06F, 0.5F, 0xFFFFA500, state.lightCoords);
            }
        }
    }

    private void submitFloatingText(PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState, Component text, float x, float y, float z, int color, int lightCoords) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        
        // Turning by the camera orientation keeps the text facing the viewer from any direction.
        poseStack.rotate(cameraState.orientation);
        
        // Negative x and y scales flip glyph space, whose y axis points down, into world space.
        // Each font pixel becomes 0.02 blocks.
        float scale = -0.02F;
        poseStack.scale(scale, scale, 0.02F);
        
        // Shifting left by half the text width centres the line on the given x.
        float xOffset = -font.width(text) / 2.0F;
        // 0x40000000 draws a mostly transparent black background behind the text.
        collector.submitText(poseStack, xOffset, 0, text.getVisualOrderText(), false, Font.DisplayMode.NORMAL, lightCoords, color, 0x40000000, 0);
        
        poseStack.popPose();
    }
}
