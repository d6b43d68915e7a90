/*
 * Renders the form for ordering a sober driver as a scrolling column: a title, a fixed-price
 * banner, pickup and destination inputs, a date-and-time row, passenger count, contact details,
 * payment choice and comment, then submit and cancel buttons. The class holds no state of its own.
 * Every value arrives as a constructor property and every edit goes out through the matching
 * callback, so the caller owns the form state and must supply new values for the screen to change.
 * The loading flag gates both buttons and swaps the submit label for a spinner.
 */
package com.jaldanex.albania

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body of the sober driver order dialog.
internal class SoberDriverOrderColumnContent(val from: String, val onFromChange: (String) -> Unit, val to: String, val onToChange: (String) -> Unit, val date: String, val time: String, val onDateTimeClick: () -> Unit, val passengers: String, val onPassengersChange: (String) -> Unit, val phone: String, val contactMethod: String, val contactError: String, val onPhoneChange: (String) -> Unit, val onContactMethodChange: (String) -> Unit, val paymentMethod: String, val onPaymentChange: (String) -> Unit, val comment: String, val onCommentChange: (String) -> Unit, val loading: Boolean, val onSubmit: () -> Unit, val onDismiss: () -> Unit) {
                                        /**
                                         * Called like a function, as content(scope), inside the
                                         * caller's card; it reads the current properties on each
                                         * recomposition.
                                         */
                                        @Composable
                                        operator fun invoke(cardScope: ColumnScope) {
                                            // Vertical scrolling keeps the lower fields and the
                                            // buttons reachable when the content is taller than
                                            // the available space; the 12 dp spacing applies
                                            // between every child below.
                                            Column(modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(20.dp)
                                        .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                                Text(text = "Трезвый водитель", color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Black)
                                                Box(
                                            modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFFFFF3E6), RoundedCornerShape(16.dp))
                                        .padding(14.dp)
                                    ) {
                                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                        // The weight takes all spare width in the row, which
                                                        // pushes the price text to the right edge.
                                                        Column(modifier = Modifier.weight(1F)) {
                                                            Text(text = "Цена", color = Color(0xFF65758B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                                            Text(text = "Фиксированная услуга", color = Color(0xFFC05621), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                                        }
                                                        // The price is a constant 50.0, formatted by
                                                        // formatMoney with a euro sign in front, and does
                                                        // not depend on any form input.
                                                        Text(text = "€${formatMoney(50.0)}", color = Color(0xFFC05621), fontSize = 26.sp, fontWeight = FontWeight.Black)
                                                    }
                                                }
                                                CompactInput("Где забрать автомобиль", from, onFromChange)
                                                CompactInput("Куда отвезти", to, onToChange)
                                                // Date and time appear as one read-only string
                                                // joined by a comma and a space, so two empty values
                                                // display as ", ". Tapping only calls
                                                // onDateTimeClick, and new values must come back
                                                // through the constructor.
                                                ClientRouteStatic("Когда", date + ", " + time, "⌄", onDateTimeClick)
                                                // The number keyboard is only an input hint:
                                                // passengers stays a String and is not parsed or
                                                // range-checked here.
                                                CompactInput("Пассажиры", passengers, onPassengersChange, keyboardType = KeyboardType.Number)
                                                ContactInput(phone, contactMethod, contactError, onPhoneChange, onContactMethodChange)
                                                // The choices pair the codes cash and usdt_trc20
                                                // with their labels, and paymentMethod is passed as
                                                // the current selection.
                                                SegmentedChoice("Оплата", paymentMethod, listOf("cash" to "Наличные", "usdt_trc20" to "USDT"), onPaymentChange)
                                                CompactInput("Комментарий", comment, onCommentChange, minHeight = 84.dp)
                                                // Disabling while loading stops a second tap from
                                                // calling onSubmit again before the first request
                                                // finishes.
                                                Button(
                                            onClick = onSubmit,
                                            modifier = Modifier
                                        .fillMaxWidth()
                                        .height(54.dp),
                                            enabled = !loading,
                                            shape = RoundedCornerShape(14.dp),
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC05621))
                                        ) {
                                                    // This is the same loading property used above,
                                                    // qualified with the class name.
                                                    if (this@SoberDriverOrderColumnContent.loading) {
                                                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                                    } else {
                                                        Text(text = "Заказать трезвого водителя", fontWeight = FontWeight.ExtraBold)
                                                    }
                                                }
                                                // Cancel is also disabled while loading, so this
                                                // button cannot close the dialog during a
                                                // submission.
                                                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                                                    Text(text = "Отмена")
                                                }
                                            }
                                        }
                                    }
