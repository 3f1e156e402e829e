/*
 * Supplies theme-dependent background brushes for named UI sections. Every function reads
 * LocalDark.current during composition and returns one of two fixed linear gradients, so callers
 * must invoke it from composable code. A change in that local recomposes its readers with the
 * other palette. Nothing is cached, and a new Brush is built on each call.
 */
package net.ixlavex.mytools.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Being an object, it holds no fields or instances, only brush factories.
 */
object Gradients {

    /**
     * The header brush gets three colour stops spread evenly along the gradient, while the section
     * brushes use two. With no start or end given, linearGradient runs from the top-left toward
     * the bottom-right of the drawn area.
     */
    @Composable
    fun header(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF1B2437), Color(0xFF252F47), Color(0xFF323B52))) //dark Theme
        else Brush.linearGradient(listOf(Color(0xFF2B3A55), Color(0xFF3E4F70), Color(0xFF54627F))) // Light Theme

    @Composable
    fun notifications(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF27334D), Color(0xFF37445F)))
        else Brush.linearGradient(listOf(Color(0xFF34476B), Color(0xFF4A5E84)))

    @Composable
    fun calls(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF5E3434), Color(0xFF6A4630)))
        else Brush.linearGradient(listOf(Color(0xFF8A4B4B), Color(0xFF9A6240)))

    @Composable
    fun intercom(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF393659), Color(0xFF4E4361)))
        else Brush.linearGradient(listOf(Color(0xFF4E4A78), Color(0xFF6A5A7E)))

    @Composable
    fun sync(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF234449), Color(0xFF2E4160)))
        else Brush.linearGradient(listOf(Color(0xFF2F6068), Color(0xFF3F5A80)))

    /**
     * In both themes, the cast brush ends on the first colour of the matching intercom brush.
     */
    @Composable
    fun cast(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF1F3F5B), Color(0xFF393659)))
        else Brush.linearGradient(listOf(Color(0xFF2B5878), Color(0xFF4E4A78)))

    @Composable
    fun locations(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF2A4A3A), Color(0xFF3F4F3A)))
        else Brush.linearGradient(listOf(Color(0xFF3F7A57), Color(0xFF5E8A4A)))

    /**
     * In both themes, the restore brush ends on the first colour of the matching sync brush.
     */
    @Composable
    fun restore(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF2C4A3E), Color(0xFF234449)))
        else Brush.linearGradient(listOf(Color(0xFF3F6B58), Color(0xFF2F6068)))

    @Composable
    fun settings(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF353B47), Color(0xFF454B58)))
        else Brush.linearGradient(listOf(Color(0xFF4B5563), Color(0xFF5F6877)))

    @Composable
    fun help(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF54452B), Color(0xFF56374A)))
        else Brush.linearGradient(listOf(Color(0xFF7A6440), Color(0xFF7A4F5E)))

    @Composable
    fun sms(): Brush =
        if (LocalDark.current) Brush.linearGradient(listOf(Color(0xFF244644), Color(0xFF2A4163)))
        else Brush.linearGradient(listOf(Color(0xFF2E6360), Color(0xFF3A5C8A)))
}
