/*
 * Activity view contract that adds no members beyond IBaseView.
 */
package com.garreno.readability.reading.epub.view.base.activity

import com.garreno.readability.reading.epub.view.base.IBaseView

interface IBaseActivity : IBaseView
